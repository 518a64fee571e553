/*
 * Stand-in for the framework's SQL driver (stubs/, not part of the harness): keeps the sql.<db>
 * settings it has read for each database name until they are purged.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLDriver {

    private static final Map<String,Config> sqlConfigs = new ConcurrentHashMap<String,Config>();

    static Config getSqlConfig(String dbName) {
        return sqlConfigs.computeIfAbsent(dbName, name -> Config.getGlobal().getSubtree("sql." + name));
    }

    /** Drops what was read for this name, so that the next lookup reads the settings again. */
    public static void purgeSqlConfig(String dbName) {
        sqlConfigs.remove(dbName);
    }
}
