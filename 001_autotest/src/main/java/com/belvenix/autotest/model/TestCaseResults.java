package com.belvenix.autotest.model;

import java.util.Date;
import java.util.List;

/**
 * The results of one test file: a {@link TestResult} for each of its tests, or, when the page
 * gave none, why (a timeout with its partial report, a Selenium error, or a response that could
 * not be parsed).
 */
public class TestCaseResults {

    private String testName;
    private Date startTime;
    private Date endTime;
    private List<TestResult> testResults;
    private boolean timeoutError;
    private int timeoutInSeconds;
    private String partialReport;
    private String seleniumError;
    private String unparsableResponse;

    public String getTestName() { return testName; }
    public void setTestName(String testName) { this.testName = testName; }

    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }

    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }

    public List<TestResult> getTestResults() { return testResults; }
    public void setTestResults(List<TestResult> testResults) { this.testResults = testResults; }

    public boolean isTimeoutError() { return timeoutError; }
    public void setTimeoutError(boolean timeoutError) { this.timeoutError = timeoutError; }

    public int getTimeoutInSeconds() { return timeoutInSeconds; }
    public void setTimeoutInSeconds(int timeoutInSeconds) { this.timeoutInSeconds = timeoutInSeconds; }

    public String getPartialReport() { return partialReport; }
    public void setPartialReport(String partialReport) { this.partialReport = partialReport; }

    public String getSeleniumError() { return seleniumError; }
    public void setSeleniumError(String seleniumError) { this.seleniumError = seleniumError; }

    public String getUnparsableResponse() { return unparsableResponse; }
    public void setUnparsableResponse(String unparsableResponse) { this.unparsableResponse = unparsableResponse; }
}
