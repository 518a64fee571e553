/*
 * Stand-in for the framework's Chrome driver (stubs/, not part of the harness): a
 * SmartClientWebDriver on Selenium's ChromeDriver.
 */
package com.belvenix.webdriver;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public class SmartClientChromeDriver extends SmartClientWebDriver {

    public SmartClientChromeDriver(ChromeOptions options) {
        super(new ChromeDriver(options));
    }
}
