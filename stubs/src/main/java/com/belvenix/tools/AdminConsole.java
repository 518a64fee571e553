/*
 * Stand-in for the framework's admin console (stubs/, not part of the harness): ends the running
 * autotest's state; there are no database snapshots here to restore.
 */
package com.belvenix.tools;

import com.belvenix.sql.DBSnapshotRegistry;

public class AdminConsole {

    public static void testEnd(String testURL) {
        DBSnapshotRegistry.Snapshot state = DBSnapshotRegistry.globalState();
        state.running = false;
        state.testURL = null;
    }
}
