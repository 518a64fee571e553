/*
 * Stand-in for the framework's registry of database snapshots (stubs/, not part of the harness):
 * the global state of the autotest that is running, if any.
 */
package com.belvenix.sql;

public class DBSnapshotRegistry {

    public static class Snapshot {
        public volatile boolean running;
        public volatile String testURL;
    }

    private static final Snapshot global = new Snapshot();

    public static Snapshot globalState() {
        return global;
    }
}
