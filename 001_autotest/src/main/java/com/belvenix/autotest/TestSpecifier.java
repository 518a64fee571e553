package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

/**
 * One test page to run: its URL, and its name in the results (the URL when no name is given).
 */
public class TestSpecifier {

    private static Logger log = new Logger(TestSpecifier.class.getName());

    private final String url;
    private final String testName;

    public TestSpecifier(String url, String testName) {
        this.url = url;
        this.testName = testName;
    }

    public String getTestName() {
        return testName != null ? testName : url;
    }

    /** Opens the test page in the browser. */
    public void run(Selenium selenium) {
        log.info("Running test " + getTestName() + " at " + url);
        selenium.open(url);
    }

    /** Called once the page's results are read, or the test has failed or was skipped. */
    public void complete(Selenium selenium) {
        log.info("Completed test " + getTestName());
    }
}
