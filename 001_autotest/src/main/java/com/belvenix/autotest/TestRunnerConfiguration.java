package com.belvenix.autotest;

import java.io.File;
import java.net.URI;
import java.util.Properties;

/**
 * The settings of a test run, read from a settings file. A system property of the same name
 * overrides a setting. Relative paths are taken from the working directory.
 */
public class TestRunnerConfiguration {

    private final Properties settings;

    public TestRunnerConfiguration(Properties settings) {
        this.settings = settings;
    }

    protected String getSetting(String name, String defaultValue) {
        return System.getProperty(name, settings.getProperty(name, defaultValue)).trim();
    }

    protected boolean getBooleanSetting(String name) {
        return Boolean.parseBoolean(getSetting(name, "false"));
    }

    private String getPath(String name, String defaultValue) {
        return new File(getSetting(name, defaultValue)).getAbsoluteFile().toPath().normalize().toString();
    }

    /** The directory the application server serves at {@link #getHttpBaseURL}. */
    public String getFileRoot() {
        return getPath("fileRoot", ".");
    }

    /** The directory searched for test files; it lies under {@link #getFileRoot}. */
    public String getTestRoot(ShowcaseSpecifier showcase) {
        return getPath("testRoot", getFileRoot());
    }

    /** The URL of the file root on the application server, ending in "/". */
    public String getHttpBaseURL(ShowcaseSpecifier showcase) {
        return getSetting("httpBaseURL", "http://localhost:8080/");
    }

    /** The host of the application server. */
    public String getHttpTarget() {
        return URI.create(getHttpBaseURL(null)).getHost();
    }

    public String getUserExtensionsFile() {
        return getSetting("userExtensionsFile", "user-extensions.js");
    }

    /** The Selenese suite whose "{url}" is replaced by the .rctest file to run. */
    public String getSeleniumTemplateFile() {
        return getSetting("seleniumTemplateFile", "seleniumSuiteTemplate.html");
    }

    /** Seconds a Selenium command, or a whole .rctest file, may take. */
    public int getSeleniumTimeout() {
        return Integer.parseInt(getSetting("seleniumTimeout", "60"));
    }

    /** Seconds a .test page may take to show its results, unless its testConfig allows more. */
    public int getTestRunnerTimeout() {
        return Integer.parseInt(getSetting("testRunnerTimeout", "60"));
    }

    public boolean shouldCaptureScreenshot() {
        return getBooleanSetting("captureScreenshot");
    }

    public boolean shouldSaveMessages() {
        return getBooleanSetting("saveMessages");
    }

    public boolean shouldSaveServerLogs() {
        return getBooleanSetting("saveServerLogs");
    }

    public String getServerLogMode() {
        return getSetting("serverLogMode", "failure");
    }
}
