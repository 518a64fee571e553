/*
 * Drives TestRunnerHelper over the HTML test pages under the test resources and checks the text
 * report it prints. It also covers a direct test() call on one page and TestRunnerSelenium's
 * screenshots. The strings passed to launch come in setting name and value pairs.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The browser jobs, run in Chromium through a real Selenium RC server. */
class TestRunnerHelperTest extends BrowserTestSupport {

    @Test
    void batchRunPrintsEachTestAndRerunsSeparatePagesAlone() throws Exception {
        String out = launch("batch", "true", "scriptPathRegex", "fail,disabled,pass");
        assertTrue(out.contains("fail.test.html #1: success - finds the title"), out);
        assertTrue(out.contains("fail.test.html #2: failure - compares strings\n"
                + "    detail: expected 'a' to equal 'b'\n"
                + "    messages: comparing 'a' with 'b'\n"
                + "    server logs: server: fetch of /compare answered 500\n"), out);
        assertTrue(out.contains("pass.test.html #2: success - waits for a timer"), out);
        // The leading newline means no report line starts with the disabled page.
        assertFalse(out.contains("\ndisabled.test.html"), out);
        // fail gives one pass and one failure, and pass gives two passes, so the totals are 3
        // passed, 1 failed.
        assertTrue(out.endsWith("3 passed, 1 failed\n"), out);
    }

    @Test
    void separateBrowsersReportTimeoutWithPartialReport() throws Exception {
        String out = launch("batch", "false", "scriptPathRegex", "timeout|pass");
        assertTrue(out.contains("timeout.test.html: timeout, no results after 3 seconds\n"
                + "    partial report: 1. success: starts\n2. running: never ends\n"), out);
        assertTrue(out.contains("pass.test.html #1: success - adds numbers"), out);
        // The timed-out page counts as one failure, and pass contributes the 2 passes.
        assertTrue(out.endsWith("2 passed, 1 failed\n"), out);
    }

    @Test
    void rctestPagesPassFailAndTimeOut() throws Exception {
        String out = launch("runSelenium", "true", "runUsualTests", "false", "captureScreenshot", "true",
                "seleniumTimeout", "10");
        assertTrue(out.contains("click.rctest.html #1: success\n    screenshot: "), out);
        // (?s) lets .* cross the newlines of the page content. The apostrophes in the content
        // appear escaped as &apos;.
        assertTrue(out.matches("(?s).*broken.rctest.html #1: failure\n    content: .*"
                + "Actual value &apos;waiting&apos; did not match &apos;clicked&apos;.*"), out);
        // The seleniumTimeout of 10 set above is the wait reported here.
        assertTrue(out.contains("slow.rctest.html #1: timeout\n    detail: TestCase results have not appeared after 10 seconds"), out);
        assertTrue(out.endsWith("1 passed, 2 failed\n"), out);
    }

    @Test
    void testOfOneUrlReturnsItsResults() {
        String url = baseURL() + "001_autotest/src/test/resources/fail.test.html";
        TestCaseResults results = TestRunnerHelper.test(url, BROWSER);
        assertEquals(url, results.getTestName());
        // Results are listed in page order with numbers counting from 1, so index 1 holds test #2.
        TestResult failed = results.getTestResults().get(1);
        assertEquals("failure", failed.getResult());
        assertEquals("expected 'a' to equal 'b'", failed.getDetails());
        assertEquals(2, failed.getTestNumber());
    }

    @Test
    void grabWritesScreenshots() throws Exception {
        SeleniumServerHelper helper = SeleniumServerHelper.getInstance();
        helper.startSeleniumServer();
        TestRunnerSelenium selenium = new TestRunnerSelenium("localhost", helper.getSeleniumPort(), BROWSER, baseURL());
        try {
            selenium.start();
            selenium.open("/001_autotest/src/test/resources/button.html");
            // Deleting the file first makes the assertion prove that grab wrote it.
            new File("/tmp/browser-final.png").delete();
            selenium.grab();
            assertPng("/tmp/browser-final.png");
            assertPng("/tmp/error-console.png");
        } finally {
            // The browser session is stopped before the server it runs through.
            selenium.stop();
            helper.stopSeleniumServer();
        }
    }
}
