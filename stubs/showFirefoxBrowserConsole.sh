#!/bin/sh
# Stand-in (stubs/, not part of the harness) for the desktop script that grab() runs between its
# two screenshots to bring up the browser's error console; there is no console window here.
exit 0
