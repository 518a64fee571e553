package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.thoughtworks.selenium.DefaultSelenium;

/**
 * Specialized {@link DefaultSelenium} object that applies the configured Selenium timeout on start
 * and waits briefly before {@link #captureScreenshot(String)}.
 *
 */
public class TestRunnerSelenium extends DefaultSelenium {

    private static Logger log = new Logger(TestRunnerSelenium.class.getName());

    public TestRunnerSelenium(String serverHost, int serverPort, String browserStartCommand, String browserURL) {
        super(serverHost, serverPort, browserStartCommand, browserURL);
    }

    public void start() {
        super.start();
        int timeout = TestRunner.getConfiguration().getSeleniumTimeout();
        // The setting is in seconds and Selenium expects milliseconds, e.g. 30 becomes "30000".
        setTimeout(Integer.toString(timeout*1000));
    }

    /** Waits a few seconds before capturing the screenshot */
    public void captureScreenshot(String filename) {
        // Every capture waits 3 s first, so grab waits twice.
        Utils.sleep(3000);
        super.captureScreenshot(filename);
    }

    /** Take a screenshot and get info on FF console */
    public void grab() {
        captureScreenshot("/tmp/browser-final.png");
        try {
            // Waits for the script to finish before the second capture.
            new ProcessBuilder("showFirefoxBrowserConsole.sh").inheritIO().start().waitFor();
        } catch (Exception e) {
            log.error("Hit exception while trying to take screen shot", e);
        }
        captureScreenshot("/tmp/error-console.png");
    }

}
