/*
 * Stand-in for the framework's logger (stubs/, not part of the harness): writes each message,
 * with its level and category, to standard error.
 */
package com.belvenix.log;

public class Logger {

    private final String category;

    public Logger(String category) {
        this.category = category;
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    public void error(String message) {
        log("ERROR", message, null);
    }

    public void error(String message, Throwable t) {
        log("ERROR", message, t);
    }

    private void log(String level, String message, Throwable t) {
        System.err.println(level + " [" + category + "] " + message);
        if (t != null) t.printStackTrace();
    }
}
