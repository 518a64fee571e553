/*
 * Stand-in for the framework's Edge driver (stubs/, not part of the harness): a
 * SmartClientWebDriver on Selenium's EdgeDriver.
 */
package com.belvenix.webdriver;

import org.openqa.selenium.edge.EdgeDriver;

public class SmartClientEdgeDriver extends SmartClientWebDriver {

    public SmartClientEdgeDriver() {
        super(new EdgeDriver());
    }
}
