package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the harness's classes the settings of the current run.
 */
public class TestRunner extends ConfiguredBase {

    public static TestRunnerConfiguration getConfiguration() {
        return config;
    }

    /** The results of a batch by their test keys. */
    public static Map<String,TestResult> processBatch(List<TestResult> results) {
        Map<String,TestResult> byKey = new HashMap<String,TestResult>();
        for (TestResult result : results) {
            byKey.put(result.getTestKey(), result);
        }
        return byKey;
    }
}
