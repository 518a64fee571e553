/*
 * Stand-in for the framework's pool manager (stubs/, not part of the harness): a HikariCP pool per
 * database name, opened from its sql.<db> settings (driver.url, driver.user, driver.password, and
 * default.schema where set) on first use.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HikariConnectionManager {

    private static final Map<String,HikariDataSource> pools = new ConcurrentHashMap<String,HikariDataSource>();

    static Connection getConnection(String dbName) throws SQLException {
        HikariDataSource pool = pools.get(dbName);
        if (pool == null) {
            synchronized (pools) {
                pool = pools.get(dbName);
                if (pool == null) {
                    pool = open(dbName);
                    pools.put(dbName, pool);
                }
            }
        }
        return pool.getConnection();
    }

    private static HikariDataSource open(String dbName) throws SQLException {
        Config settings = SQLDriver.getSqlConfig(dbName);
        if (settings.getString("driver.url") == null) throw new SQLException("No settings for database " + dbName);
        HikariConfig config = new HikariConfig();
        config.setPoolName(dbName);
        config.setJdbcUrl(settings.getString("driver.url"));
        config.setUsername(settings.getString("driver.user"));
        config.setPassword(settings.getString("driver.password"));
        config.setSchema(settings.getString("default.schema"));
        config.setMaximumPoolSize(4);
        // A connection is opened only when a caller asks for one; the pool is not filled ahead, as
        // HSQLDB can deadlock when a session opens while another session drops a schema.
        config.setMinimumIdle(0);
        return new HikariDataSource(config);
    }

    /** Closes the pool of this name and forgets it. */
    public static void unregister(String dbName) {
        HikariDataSource pool = pools.remove(dbName);
        if (pool != null) pool.close();
    }
}
