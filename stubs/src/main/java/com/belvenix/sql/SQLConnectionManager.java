/*
 * Stand-in for the framework's connection manager (stubs/, not part of the harness): opens a JDBC
 * connection to the database the settings name sql.<db>.driver.url, .user and .password.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLConnectionManager {

    public static Connection getConnection(String dbName) throws SQLException {
        Config config = Config.getGlobal();
        String prefix = "sql." + dbName + ".driver.";
        String url = config.getString(prefix + "url");
        if (url == null) throw new SQLException("No settings for database " + dbName);
        return DriverManager.getConnection(url, config.getString(prefix + "user"), config.getString(prefix + "password"));
    }
}
