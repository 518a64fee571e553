/*
 * Stand-in for the framework's IE driver (stubs/, not part of the harness): a
 * SmartClientWebDriver on Selenium's InternetExplorerDriver.
 */
package com.belvenix.webdriver;

import org.openqa.selenium.ie.InternetExplorerDriver;

public class SmartClientIEDriver extends SmartClientWebDriver {

    public SmartClientIEDriver() {
        super(new InternetExplorerDriver());
    }
}
