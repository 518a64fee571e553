package com.belvenix.autotest;

/**
 * Gives the harness's classes the settings of the current run.
 */
public class TestRunner extends ConfiguredBase {

    public static TestRunnerConfiguration getConfiguration() {
        return config;
    }
}
