package com.belvenix.autotest;

import com.thoughtworks.selenium.Selenium;

/**
 * A test that runs a showcase example rather than a TestRunner (.test) page. A null
 * ShowcaseSpecifier stands for a plain TestRunner page.
 */
public class ShowcaseSpecifier {

    private final String exampleId;

    public ShowcaseSpecifier(String exampleId) {
        this.exampleId = exampleId;
    }

    /** The value of the showcase URL argument that opens this example. */
    public String getExampleOpenShowcase() {
        return exampleId;
    }

    /** The ID a component of this example has inside the showcase. */
    public String getShowcaseSpecificId(String id) {
        return exampleId + "_" + id;
    }

    public static boolean isTestRunnerBased(ShowcaseSpecifier showcase) {
        return showcase == null;
    }

    /** The server logs that the page's TestRunner kept for the test with this 1-based number. */
    public static String getServerLogs(Selenium selenium, ShowcaseSpecifier showcase, int testNumber) {
        if (!isTestRunnerBased(showcase)) return null;
        return Utils.getEvalWithTry(selenium,
                TestRunnerHelper.EXTRACT_TESTRUNNER_OBJECT + ".getServerLogs(" + (testNumber - 1) + ")");
    }

    /** What a test that timed out reported so far: its TestRunner's results, else the console messages. */
    public static String getPartialReportForTimedoutTest(Selenium selenium, ShowcaseSpecifier showcase) {
        if (!isTestRunnerBased(showcase)) return Utils.getDeveloperConsoleMessages(selenium);
        return Utils.getEvalWithTry(selenium, TestRunnerHelper.EXTRACT_TESTRUNNER_OBJECT + ".getPartialReport()");
    }
}
