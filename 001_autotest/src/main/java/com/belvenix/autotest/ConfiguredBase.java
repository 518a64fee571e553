package com.belvenix.autotest;

/**
 * Base of the harness classes that read the run's settings through {@link #config}.
 */
public class ConfiguredBase {

    /** The settings of the current run; the launcher sets itself here when it starts. */
    protected static TestRunnerConfiguration config;
}
