/*
 * Stand-in for the framework's Firefox driver (stubs/, not part of the harness): a
 * SmartClientWebDriver on Selenium's FirefoxDriver.
 */
package com.belvenix.webdriver;

import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;

public class SmartClientFirefoxDriver extends SmartClientWebDriver {

    public SmartClientFirefoxDriver(FirefoxOptions options) {
        super(new FirefoxDriver(options));
    }
}
