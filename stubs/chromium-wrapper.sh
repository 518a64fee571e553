#!/bin/bash
# Stand-in browser binary (stubs/, not part of the harness): starts Debian's Chromium as Selenium
# RC and WebDriver ask, in a form it runs in here. Empty arguments are dropped (RC passes one, and
# headless Chromium refuses a second target), --no-sandbox lets it run as root, and loopback is
# proxied too, as RC proxies the pages. With no DISPLAY it runs headless.
args=(--no-sandbox '--proxy-bypass-list=<-loopback>')
[ -z "$DISPLAY" ] && args+=(--headless=new)
for arg in "$@"; do
    [ -n "$arg" ] && args+=("$arg")
done
exec chromium "${args[@]}"
