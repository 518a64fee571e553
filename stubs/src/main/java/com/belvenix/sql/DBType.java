/*
 * Stand-in for the framework's database types (stubs/, not part of the harness): the type a
 * database's sql.<db>.database.type setting names.
 */
package com.belvenix.sql;

public enum DBType {
    MySQL, HSQLDB;

    public static DBType forDb(String dbName) {
        String type = SQLDriver.getSqlConfig(dbName).getString("database.type");
        for (DBType dbType : values()) {
            if (dbType.name().equalsIgnoreCase(type)) return dbType;
        }
        throw new IllegalArgumentException("Unknown database type " + type + " of database " + dbName);
    }
}
