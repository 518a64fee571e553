package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;
import com.thoughtworks.selenium.SeleniumException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.server.SeleniumCommandTimedOutException;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.htmlrunner.HTMLTestResults;

/**
 * Harness specifically for running .test and .rctest files
 */
public class TestRunnerHelper extends ConfiguredBase {

    /** JS expression to obtain the current browser window */
    protected static final String GET_ACTIVE_WINDOW = "selenium.browserbot.getCurrentWindow()";

    /** JS expression to obtain an instance of the TestRunner singleton */
    protected static final String TESTRUNNER_OBJECT = "isc.TestRunner.getSingletonInstance()";

    /**
     * Ends with the bare name runner so callers can append a member, e.g. ".testConfig" or
     * ".getMessages(0)", and the script's value is that expression.
     */
    protected static final String EXTRACT_TESTRUNNER_OBJECT =
            "var window = " + GET_ACTIVE_WINDOW + ", runner = window." + TESTRUNNER_OBJECT + ";     runner";

    /** JS expression to obtain the TestConfig object */
    protected static final String EXTRACT_TESTCONFIG_OBJECT =
            "var window = " + GET_ACTIVE_WINDOW + ", runner = window." + TESTRUNNER_OBJECT + ";     " +
                    "runner.testConfig";

    /**
     * Escaped for regex use; RCTEST_MAXIMIZE_TAG matches a whole line holding only <!-- maximize
     * -->, with optional whitespace inside.
     */
    protected static final String HTML_BEGIN_COMMENT = "\\<!\\-\\-";
    protected static final String HTML_END_COMMENT = "\\-\\-\\>";

    /** Maximize, via config comment in HTML file */
    protected static final String RCTEST_MAXIMIZE_TAG = "/^" + HTML_BEGIN_COMMENT + "\\s*maximize\\s*" +
                                                         HTML_END_COMMENT + "$/m"; // multiline

    private static Logger log = new Logger(TestRunnerHelper.class.getName());


    /** Run all the tests known to be appropriate for the project and write their results.
     *
     * @param browser          the name of the browser to use, such as '*chrome'
     * @param runSelenium      whether to run selenium (.rctest) tests; distinct from runUsualTests
     * @param runUsualTests    whether to run regular (.test) tests; distinct from runSelenium
     * @param scriptPathRegex  regular expression for test filenames to run
     * @param callback         callback receiving test results for output
     * @param batchRun         whether to attempt to load one harness page for every test, or load a new one for every test
     */
    public static void testAll(String browser, boolean runSelenium, boolean runUsualTests,
                               String[] scriptPathRegex, boolean batchRun, TestCallback callback) {

        // One server serves both kinds of tests and is stopped after both have run.
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();

        String testRootPath = config.getTestRoot(null);
        if (runUsualTests) {
            // Matches names ending in .test, .test.jsp, .test.isc or .test.html.
            List testFiles = ((TestRunnerLauncher)config).getTestScripts(scriptPathRegex, "\\.*\\.test(\\.(jsp|isc|html))?$",
                                                                                   testRootPath);
            // A null or empty list skips this kind of test entirely.
            if (testFiles != null && testFiles.size() > 0) {
                processUsualTests(testFiles, browser, callback, testRootPath, batchRun);
            }
        }

        if (runSelenium) {
            List testFiles = ((TestRunnerLauncher)config).getTestScripts(scriptPathRegex, "\\.*\\.rctest(\\.(jsp|isc|html))?$",
                                                                                   testRootPath);
            if (testFiles != null && testFiles.size() > 0) {
                processSeleniumTests(testFiles, browser, callback, seleniumServerHelper, testRootPath);
            }
        }
        seleniumServerHelper.stopSeleniumServer();
    }

    /** Run specified Selenium tests and write result. */
    protected static void processSeleniumTests(List testFiles, String browser, TestCallback callback,
                                               SeleniumServerHelper seleniumServerHelper, String testRootPath) {
        String browserURL = config.getHttpBaseURL(null);

        for (Object object : testFiles) {
            //call selenium's HTMLLauncher java API to run the test
            try {
                TestCaseResults tcr = testRctest(browserURL, testRootPath, (String) object,
                        browser, seleniumServerHelper, null, null);
                callback.onTestResults(tcr);
            } catch (IOException e) {
                log.error("Problems with selenium test: " + object, e);
            }
        }
    }

    /** Run normal (not initiated by Selenium) tests.
     *
     * @param testFiles        the test files (.test and .test.(jsp|isc|html))
     * @param browser          the name of the browser to use, such as '*chrome'
     * @param callback         callback that accepts test results and may write them to file (or stdout)
     * @param testRootPath     the root directory containing tests
     * @param batch            whether to attempt to load one harness page for every test, or load a new one for every test
     */
    protected static void processUsualTests(List testFiles, String browser, TestCallback callback,
                                            String testRootPath, boolean batch) {

        // Only a warning; the tests still run.
        if (!"localhost".equals(config.getHttpTarget())) {
            log.warn("Attempting to run .test TestRunner.js tests on a remote machine. This is " +
                    "unpredictable because the list of tests to run is generated locally, yet the " +
                    "files are then loaded by the remote browser.  If the two hiearchies differ, " +
                    "tests may not load and may time out.");
        }

        if (batch) {
            //open up a browser only once and run all the tests inside it
            String browserURL = config.getHttpBaseURL(null);
            
            String fileRootPath = config.getFileRoot();
            int port = SeleniumServerHelper.getInstance().getSeleniumPort();
            Selenium selenium = new TestRunnerSelenium("localhost", port, browser, browserURL); //localhost for connection
            selenium.start();
            for (Object object : testFiles) {
                // The +1 drops the separator after the root, e.g. root "/t" and "/t/a/b.test" give
                // "a/b.test". Every file must lie under both roots.
                String name = ((String) object).substring(testRootPath.length() + 1);
                String filePath = ((String) object).substring(fileRootPath.length() + 1);
                TestSpecifier ts = new TestSpecifier(browserURL + filePath, name);
                TestCaseResults tcr = test(ts, browser, selenium, null, true);
                // Identity check against the marker: that test is rerun in a browser of its own. A
                // null result means the test is disabled and is not reported.
                if (tcr == SEPARATE_BROWSER_TOKEN) {
                    processUsualTest((String) object, browser, callback, testRootPath);
                } else if (tcr != null) {
                    callback.onTestResults(tcr);
                }
            }
            // The shared browser is stopped only after every test in the batch.
            selenium.stop();
        } else {
            for (Object object : testFiles) {
                processUsualTest((String) object, browser, callback, testRootPath);
            }
        }
    }

    /**
     * Run all the tests known to be appropriate for this project depending on the boolean parameters set.
     */
    public static List<TestCaseResults> testAll(String browser, boolean runSelenium, boolean runUsualTests,
                               String[] scriptPathRegex, boolean batchRun) {
        // Collects results in the order the callback receives them.
        final List<TestCaseResults> result = new ArrayList<TestCaseResults>();
        testAll(browser, runSelenium, runUsualTests, scriptPathRegex, batchRun, new TestCallback() {
            public void onTestResults(TestCaseResults testCaseResults) {
                result.add(testCaseResults);
            }
        });
        return result;
    }

    /**
     * Process a single normal (not initiated by Selenium) test.
     *
     * @param testFile           the test file to test
     * @param browser          the name of the browser to use, such as '*chrome'
     * @param callback         callback that accepts test results and may write them to file (or stdout)
     * @param testRootPath     the root directory containing tests
     */
    protected static void processUsualTest(String testFile, String browser, TestCallback callback, 
                                           String testRootPath) {
        String browserURL = config.getHttpBaseURL(null);
        String fileRootPath = config.getFileRoot();
        int port = SeleniumServerHelper.getInstance().getSeleniumPort();
        // Each call starts and stops a browser of its own.
        Selenium selenium = new TestRunnerSelenium("localhost", port, browser, browserURL); //localhost for connection
        selenium.start();
        String name = testFile.substring(testRootPath.length() + 1);
        String filePath = testFile.substring(fileRootPath.length() + 1);
        TestSpecifier ts = new TestSpecifier(browserURL + filePath, name);
        TestCaseResults tcr = test(ts, browser, selenium, null, false);
        if (tcr != null) {
            callback.onTestResults(tcr);
        }
        selenium.stop();
    }

    /**
     * Use Selenium's HTMLLauncher to run a .rctest test.
     *
     * @param browserURL         value to configure selenium to make the browser navigate to
     * @param filePathPrefix     value to strip from the beginning of the filePath argument on all platforms
     * @param filePath           full path to .rctest file
     * @param browser            the browser to launch, such as '*chrome'
     * @param seleniumServerHelper   the object wrapping the SeleniumServer or client-side RC proxy
     * @param showcase           the Showcase object that this test is associated with, or null
     * @return                   a new {@link TestCaseResults} object populated with appropriate information
     * @throws IOException       if the test, template or suite files can't be read or written
     */
    public static TestCaseResults testRctest(String browserURL, String filePathPrefix, String filePath,
                                String browser, SeleniumServerHelper seleniumServerHelper, ShowcaseSpecifier showcase, String smartClientId) throws IOException {
        TestRunnerLauncher launcher = (TestRunnerLauncher)config;
        SeleniumServer server = seleniumServerHelper.getSeleniumServer();
        int serverPort = server.getConfiguration().getPortDriversShouldContact();

        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File testOrig = new File(filePath);
        // The unique temp copy is what the suite points at; it is deleted at the end of this
        // method.
        File testCopy = File.createTempFile(Utils.getUnqualifiedFileName(filePath, true), ".rctest.html", tmpDir);
        FileUtils.copyFile(testOrig, testCopy);

        //detect the maximize tag in the test source
        String testHtml = FileUtils.readFileToString(testOrig);
        // The tag is read from the original; its content is the same as the copy's.
        boolean maximizeTag = Utils.matchRegExp(RCTEST_MAXIMIZE_TAG, testHtml);

        //generate suite file from template, etc
        ISCFile templateFile = new ISCFile(config.getSeleniumTemplateFile());
        InputStream templateStream = templateFile.getInputStream();
        String templateData = IOUtils.toString(templateStream);
        IOUtils.closeQuietly(templateStream);

        //munge in the name of the copied rctest file
        String testFilePath = Utils.getSeleniumFilePath(testCopy.getName(), serverPort);

        // Replaces every "{url}" placeholder in the template.
        templateData = templateData.replace("{url}", testFilePath);

        //write suite
        File suite = new File(tmpDir, "suite.html");

        // add the dir to the static file list so HTMLLauncher can find it
        server.addNewStaticContent(suite.getParentFile());

        // Flushed before closing so the whole suite is on disk before the run.
        FileWriter fw = new FileWriter(suite);
        IOUtils.write(templateData, fw);
        fw.flush();
        IOUtils.closeQuietly(fw);

        String suiteURL = Utils.getSeleniumFilePath(suite.getName(), serverPort);

        String filename = Utils.getTestName(filePath, filePathPrefix);

        //maximize if needed, via URL-parameter hack.
        if (launcher.shouldMaximizeBrowser(maximizeTag)) {
            // Each option is appended as a further URL argument; all are optional except timeout.
            suiteURL = Utils.addURLArgument(suiteURL, "maximize=true");
        }

        if (launcher.shouldSaveMessages()) {
             suiteURL = Utils.addURLArgument(suiteURL, "addMessages=true");
        }

        if (launcher.shouldSaveServerLogs()) {
            suiteURL = Utils.addURLArgument(suiteURL, "serverLogMode=" + config.getServerLogMode());
        }

        if (showcase != null) {
            String param = showcase.getExampleOpenShowcase();
            if (param != null) {
                suiteURL = Utils.addURLArgument(suiteURL, "showcase=" + param);
            }
        }

        if (smartClientId != null) {
            String mappedId = showcase.getShowcaseSpecificId(smartClientId);
            suiteURL = Utils.addURLArgument(suiteURL, "mappedId=" + mappedId);
        }

        File outputFile = new File(tmpDir, "test.out.html");

        //instantiate custom version of the HTML launcher that can generate timeout exceptions & do other hacks
        int timeout = config.getSeleniumTimeout();
        // The page gets the timeout in seconds.
        suiteURL = Utils.addURLArgument(suiteURL, "timeout=" + timeout);

        TestCaseResults results = new TestCaseResults();
        results.setStartTime(new Date());
        results.setTestName(filename);

        TestResult res = new TestResult();
        res.setStartTime(results.getStartTime());
        res.setTestFile(filename);
        // A .rctest always yields exactly one TestResult, numbered 1.
        res.setTestNumber(1);

        TestRunnerSelenium selenium = new TestRunnerSelenium("localhost", serverPort, browser, browserURL);
        TestRunnerHTMLLauncher htmlLauncher = new TestRunnerHTMLLauncher(server, selenium, res);

        try {
            // The launcher waits 5 s longer than the page, e.g. 60 becomes 65. Multi-window mode
            // is on when maximizing or capturing screenshots.
            String status = htmlLauncher.runHTMLSuite(browser, browserURL, suiteURL,
                    outputFile, timeout + 5, launcher.shouldMaximizeBrowser(maximizeTag) ||
                                                    launcher.shouldCaptureScreenshot());
            results.setEndTime(new Date());
            res.setEndTime(results.getEndTime());
            // Only the exact status "PASSED" counts as success.
            res.setResult("PASSED".equals(status) ? "success" : "failure");

            //on failure, keep the <pre> section of the written results as content
            HTMLTestResults htr = htmlLauncher.getResults();
            StringWriter sw = new StringWriter();
            htr.write(sw);
            if (res.isFailure()) {
                // Null when the written results hold no <pre> block.
                String content = StringUtils.substringBetween(sw.toString(),
                        "<pre>", "</pre>");
                res.setContent(content);
            }
            sw.close();
        } catch (IOException e) {
            // On IOException the result keeps no end time or outcome but is still returned.
            log.error("test suite cannot be run", e);
        } catch (SeleniumCommandTimedOutException te) {
            // The timeout log, when present, replaces the unavailable HTML results.
            res.setResult("timeout");
            results.setEndTime(new Date());
            res.setEndTime(results.getEndTime());
            res.setDetails("TestCase results have not appeared after " + timeout + " seconds");
            String content = htmlLauncher.getTimeoutLog();
            if (content != null) {
                res.setContent(content);
            }
        }
        testCopy.delete();

        List<TestResult> testResults = new ArrayList<TestResult>();
        testResults.add(res);
        results.setTestResults(testResults);

        return results;
    }

    /**
     * Run a given test using the given Selenium credentials, catching any failure to convert selenium data
     * into a new TestCaseResults object which will get added to the results.
     *
     * @param browser          the browser to launch
     * @param selenium         the selenium instance
     * @param showcase         if this test is associated with a Showcase example, this parameter MUST be passed.
     * @param batch            whether this test is being run in bulk using a single browser instance
     * @return a new {@link com.belvenix.autotest.model.TestCaseResults} object populated with appropriate information
     */
    public static TestCaseResults test(TestSpecifier specifier, String browser, Selenium selenium, ShowcaseSpecifier showcase, boolean batch) {
        TestCaseResults results = new TestCaseResults();
        results.setTestName(specifier.getTestName());
        Date testStartTime = new Date();
        try {
            specifier.run(selenium);
            int timeout = getTestTimeout(selenium, showcase);
            // 0 means the test is disabled. The finally block still calls complete.
            if (timeout == 0) {
                return null;
            }

            // test drivers may ask to run their tests in separate browsers;
            // but only make the harness obey this instruction if
            // (1) it is running tests in batch mode in a single browser, and
            // (2) we are running regular old TestRunner-based tests
            if (batch && showcase == null && shouldUseSeparateBrowser(selenium)) {
                // Returned before waiting for results; the caller reruns the test separately.
                return SEPARATE_BROWSER_TOKEN;
            }
            boolean success = configureBrowserAndWaitForElementPresent(selenium,
                    "scLocator=//DetailViewer[ID='isc_AutoTest_DetailViewer']",
                    timeout);
            Date testEndTime = new Date();
            if (success) {
                String html = selenium.getHtmlSource();
                try {
                    List<Map<String,String>> testResults = DetailViewParser.parse(html);
                    List<TestResult> trs = new ArrayList<TestResult>();
                    boolean saveMessages = config.shouldSaveMessages();
                    boolean saveServerLogs = config.shouldSaveServerLogs();
                    // 1-based; getMessagesForTest converts it to a 0-based index.
                    int testNumber = 0;
                    for (Map<String,String> testData : testResults) {
                        testNumber++;
                        TestResult tr = new TestResult();
                        tr.setStartTime(testStartTime);
                        tr.setEndTime(testEndTime);
                        tr.setResult(testData.get("result"));
                        tr.setDescription(testData.get("description"));
                        tr.setDetails(testData.get("detail"));
                        tr.setTestFile(specifier.getTestName());
                        tr.setTestNumber(testNumber);

                        // Messages and server logs are gathered only for failed tests.
                        if (tr.isFailure()) {
                            if (saveMessages) {
                                String messages = (showcase != null) ? Utils.getDeveloperConsoleMessages(selenium) : getMessagesForTest(selenium, testNumber);
                                tr.setMessages(messages);
                            }
                            if (saveServerLogs) {
                                tr.setServerLogs(ShowcaseSpecifier.getServerLogs(selenium, showcase, testNumber));
                            }
                        }
                        trs.add(tr);
                    }
                    results.setTestResults(trs);
                } catch (Exception e) {
                    // Falls back to the detail viewer HTML, or the whole page if that extraction
                    // fails too; no TestResults are set.
                    log.error("Parsing detail viewer data failed:", e);
                    try {
                        results.setUnparsableResponse(DetailViewParser.getDetailViewerHtml(html));
                    } catch (Exception e2) {
                        results.setUnparsableResponse(html);
                    }
                }
            } else {
                // The result viewer never appeared within the timeout.
                results.setTimeoutError(true);
                results.setStartTime(testStartTime);
                results.setEndTime(testEndTime);
                results.setTimeoutInSeconds(timeout);
                String report =
                        ShowcaseSpecifier.getPartialReportForTimedoutTest(selenium,
                                                                          showcase);
                results.setPartialReport(report);
            }
        } catch (SeleniumException se) {
            // Returns only the Selenium error; complete still runs first via finally.
            log.error("Selenium error: ", se);
            results.setStartTime(testStartTime);
            results.setEndTime(new Date());
            results.setSeleniumError(se.getMessage());
            return results;
        } finally {
            specifier.complete(selenium);
        }
        return results;
    }

    /** Directly query TestRunner.js for messages by "natural" test index, used only for .test (not .rctest/".show") tests */
    protected static String getMessagesForTest(Selenium selenium,
                                             int naturalIndex) {

        // For example, naturalIndex 3 calls getMessages(2).
        String fullCall = EXTRACT_TESTRUNNER_OBJECT + ".getMessages(" + (naturalIndex - 1) + ")";
        return Utils.getEvalWithTry(selenium, fullCall);
    }

    /** Waits for the element to be present, giving up after now + timeoutInSeconds.
     * <br>Selenium has a similar mechanism "waitForElementPresent" that is way too inflexible for our purpose.
     * @param selenium the Selenium side
     * @param element valid Selenium element
     * @param timeoutInSeconds how long to wait before giving up, in seconds
     * @return true if element becomes present before timeout, false if not */
    protected static boolean waitForElementPresent(Selenium selenium, String element, int timeoutInSeconds) {
        // Polls every 500 ms and always checks at least once, even for a 0 timeout. It may overrun
        // the limit by one sleep.
        long startTime = System.currentTimeMillis();
        do {
            try {
                if (selenium.isElementPresent(element)) {
                    return true;
                }
            } catch (Exception e) {
                //sometimes, a use case (like postBackTest) will cause a script error on the page temporarily
                //don't fail the wait just because we can't access a sensitive property during redraw or other
                //unsettled page condition
            }
            Utils.sleep(500);
        } while ((System.currentTimeMillis() - startTime) < (timeoutInSeconds * 1000));
        return false;
    }

    protected static boolean shouldMaximizeBrowser(Selenium selenium) {
        // Anything but "true" (case-insensitive), including null, gives false.
        return Boolean.parseBoolean(Utils.getEvalWithTry(selenium, EXTRACT_TESTCONFIG_OBJECT + ".maximize"));
    }


    protected static boolean shouldUseSeparateBrowser(Selenium selenium) {
        // Same rule: only "true" selects a separate browser.
        return Boolean.parseBoolean(Utils.getEvalWithTry(selenium, EXTRACT_TESTCONFIG_OBJECT + ".separate"));
    }

    /**
     * Marker-object to indicate from inner method that we don't want to do single-instance optimizations
     *  and would instead in that case do each test in its own browser
     */
    private static final TestCaseResults SEPARATE_BROWSER_TOKEN = new TestCaseResults();


    protected static boolean configureBrowserAndWaitForElementPresent(Selenium selenium, String element,
                int timeoutInSeconds) {
        // maximize the browser only while waiting, if the test config asks for it
        boolean maximize = shouldMaximizeBrowser(selenium);
        // Maximization is undone after the wait whether or not the element appeared.
        if (maximize) {
            Utils.setBrowserMaximization(selenium, true);
        }
        boolean found = waitForElementPresent(selenium, element, timeoutInSeconds);
        if (maximize) {
            Utils.setBrowserMaximization(selenium, false);
        }
        return found;
    }

    /**
     * Returns timeout value for test in seconds. If test-specific timeout is specified via TestConfig,
     * it takes precedence, but only if it specifies a timeout longer than what we're set for as a default
     *
     * @param selenium         the Selenium side
     * @param showcase         if this is a Showcase test, required so can extract TestRunner-based configs if asked
     *                         to do so
     * @return                 the appropriate timeout value, or 0 if the test has been disabled
     */
    public static int getTestTimeout(Selenium selenium, ShowcaseSpecifier showcase) {
        // Tests not based on TestRunner use the Selenium timeout and cannot be disabled here.
        if (!ShowcaseSpecifier.isTestRunnerBased(showcase)) {
            return config.getSeleniumTimeout();
        }

        int timeout = config.getTestRunnerTimeout();

        // read test-specific configs from the loaded test
        if (!Utils.waitForJSToSucceed(selenium,
                                      EXTRACT_TESTCONFIG_OBJECT + " != null",
                                      10)) {
            // Only logged; the config reads below are still tried.
            log.error(
                "Attempt to read TestRunner.testConfig timed out. " +
                "Selenium will not be able to apply any custom test configuration." );
        }
        String testTimeout = Utils.getEvalWithTry(selenium, EXTRACT_TESTCONFIG_OBJECT + ".timeout");
        // testConfig.timeout is in milliseconds and can only raise the default, e.g. "120000"
        // lifts 60 to 120. Integer division truncates, so 1500 gives 1.
        if (testTimeout!=null && !"null".equalsIgnoreCase(testTimeout)) {
            if (timeout < Integer.parseInt(testTimeout) / 1000) {
                timeout = Integer.parseInt(testTimeout) / 1000;
            }
        }

        String testIsDisabled = Utils.getEvalWithTry(selenium, EXTRACT_TESTCONFIG_OBJECT + ".testDisabled");
        return "true".equalsIgnoreCase(testIsDisabled) ? 0 : timeout;
    }

    /**
     * Run a specified test using default configurations and auto-start/stop of selenium
     * @param url                   the URL to open
     * @param browser               the Selenium identifier for the browser to use
     * @return                      the test results
     */
    public static TestCaseResults test(String url, String browser) {
        // Starts and stops a server and a browser of its own for this single test.
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();
        int port = seleniumServerHelper.getSeleniumPort();
        Selenium selenium = new TestRunnerSelenium("localhost", port, browser, config.getHttpBaseURL(null));
        selenium.start();
        TestCaseResults result = test(new TestSpecifier(url, null), browser, selenium, null, false);
        selenium.stop();
        seleniumServerHelper.stopSeleniumServer();
        return result;
    }

    /**
     * Called once per test that produces results; disabled tests are not reported.
     */
    public interface TestCallback {
        /** Process test results */
        public void onTestResults(TestCaseResults testCaseResults);
    }


}
