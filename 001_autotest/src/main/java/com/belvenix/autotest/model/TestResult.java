package com.belvenix.autotest.model;

import java.util.Date;

/**
 * The outcome of one test of a test file: its result ("success", "failure" or "timeout"),
 * description and detail, with the messages, server logs, Selenium log content and screenshot
 * gathered for it.
 */
public class TestResult {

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
