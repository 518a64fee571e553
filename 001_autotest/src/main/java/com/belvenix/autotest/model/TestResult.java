package com.belvenix.autotest.model;

import java.util.Date;

/**
 * The outcome of one test of a test file: its result ("success", "failure" or "timeout"),
 * description and detail, with the messages, server logs, Selenium log content and screenshot
 * gathered for it.
 */
public class TestResult {

    private Date batchStartTime;
    private String branch;
    private String showcase;
    private Date lastPassBatchStartTime;
    private String testFile;
    private int testNumber;
    private Date startTime;
    private Date endTime;
    private String result;
    private String description;
    private String details;
    private String messages;
    private String serverLogs;
    private String content;
    private String imageFile;
    private long imageSize;

    public Date getBatchStartTime() { return batchStartTime; }
    public void setBatchStartTime(Date batchStartTime) { this.batchStartTime = batchStartTime; }

    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }

    /** The showcase this test ran in, or null for a plain test page. */
    public String getShowcase() { return showcase; }
    public void setShowcase(String showcase) { this.showcase = showcase; }

    /** The showcase as the last pass/fail records key it: "" for none. */
    public String getShowcaseAsKey() { return showcase == null ? "" : showcase; }

    /** The key of this test in its batch, testFile_testNumber. */
    public String getTestKey() { return testFile + "_" + testNumber; }

    public Date getLastPassBatchStartTime() { return lastPassBatchStartTime; }
    public void setLastPassBatchStartTime(Date lastPassBatchStartTime) { this.lastPassBatchStartTime = lastPassBatchStartTime; }

    public String getTestFile() { return testFile; }
    public void setTestFile(String testFile) { this.testFile = testFile; }

    public int getTestNumber() { return testNumber; }
    public void setTestNumber(int testNumber) { this.testNumber = testNumber; }

    public void setStartTime(Date startTime) { this.startTime = startTime; }

    public void setEndTime(Date endTime) { this.endTime = endTime; }

    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }

    public boolean isSuccess() { return "success".equals(result); }
    public boolean isFailure() { return "failure".equals(result); }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }

    public String getMessages() { return messages; }
    public void setMessages(String messages) { this.messages = messages; }

    public String getServerLogs() { return serverLogs; }
    public void setServerLogs(String serverLogs) { this.serverLogs = serverLogs; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getImageFile() { return imageFile; }
    public void setImageFile(String imageFile) { this.imageFile = imageFile; }

    public void setImageSize(long imageSize) { this.imageSize = imageSize; }
}
