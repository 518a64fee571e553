/*
 * Extends Selenium's HTML suite launcher so that each wait in sleepTight can also take a
 * screenshot and collect the suite's log. The screenshot goes to a temp PNG whose path and size
 * are recorded on the TestResult given at construction. If the log carries the page-timeout
 * marker, the marker is stripped, the text HTML-escaped and kept for getTimeoutLog, and the
 * results are cleared.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.log.Logger;

import java.io.File;
import java.lang.reflect.Field;

import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.htmlrunner.HTMLLauncher;
import org.openqa.selenium.server.htmlrunner.HTMLTestResults;

/**
 * .rctest-oriented, customized version of {@link HTMLLauncher}
 * that can launch, observe and report on test progress.
 *
 */
public class TestRunnerHTMLLauncher extends HTMLLauncher {

    private TestRunnerSelenium selenium;
    private TestResult result;
    /**
     * Null until sleepTight has run; after that it holds the last log read, which is escaped only
     * when it carried the timeout marker.
     */
    private String timeoutLog;

    private static Logger log = new Logger(TestRunnerHTMLLauncher.class.getName());

    public TestRunnerHTMLLauncher(SeleniumServer remoteControl, TestRunnerSelenium selenium, TestResult result) {
        super(remoteControl);
        this.selenium = selenium;
        this.result = result;
    }

    public String getTimeoutLog() {
        return timeoutLog;
    }

    // drop into sleep and capture info
    protected void sleepTight(long timeoutInMs) {
        super.sleepTight(timeoutInMs);
        TestRunnerConfiguration config = TestRunner.getConfiguration();
        if (config.shouldCaptureScreenshot()) {
            try {
                File tmpDir = new File(System.getProperty("java.io.tmpdir"));
                // The prefix is the test file name plus a dash, and createTempFile adds a unique
                // part, so repeated sleeps never overwrite each other.
                String prefix = Utils.getUnqualifiedFileName(result.getTestFile(), true) + "-";
                String imageFile = File.createTempFile(prefix, ".png", tmpDir).getCanonicalPath();
                selenium.captureScreenshot(imageFile);
                // The size is read from disk after the capture; if no file was written, length
                // gives 0.
                result.setImageSize(new File(imageFile).length());
                result.setImageFile(imageFile);
            } catch (Exception e) {
                log.error("encountered exception trying to add screenshot for test " + result.getTestFile() +
                        " #" + result.getTestNumber() + ": ", e);
            }
        }

        // capture the Selenium script log if at all possible - use hacky reflection-based approach :-P

        timeoutLog = getLog();

        if (timeoutLog != null && timeoutLog.indexOf("SELENIUM_PAGE_TIMEOUT: ")>=0) {
            log.warn("The logs for the current Selenium script are being captured through unofficial means, and the " +
                    "SeleniumCommandTimedOutException induced");
            timeoutLog = timeoutLog.replaceFirst("SELENIUM_PAGE_TIMEOUT: ", "");
            timeoutLog = HTMLTestResults.quoteCharacters(timeoutLog);
            setResults(null); // force the original exception to be thrown
        }
    }

    private String getLog() {
        HTMLTestResults results = getResults();
        try {
            if (results == null) {
                return null;
            } else {
                // Reads the private field named log by reflection; any failure is logged and gives
                // null.
                Field logField = HTMLTestResults.class.getDeclaredField("log");
                logField.setAccessible(true);
                return (String) logField.get(results);
            }
        } catch (Exception e) {
            log.error("Could not capture logs for the current timed-out Selenium script", e);
            return null;
        }
    }

}
