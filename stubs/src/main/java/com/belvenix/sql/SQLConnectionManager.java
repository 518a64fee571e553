/*
 * Stand-in for the framework's connection manager (stubs/, not part of the harness): gives a
 * pooled connection to the database named, after the installed resolver has rewritten the name.
 * While parallel workers are active, each request first consults the lease liveness check.
 */
package com.belvenix.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class SQLConnectionManager {

    private static volatile Function<String,String> dbNameResolver;
    private static volatile BooleanSupplier leaseLivenessCheck;
    private static volatile boolean parallelWorkersActive;

    public static void setDbNameResolver(Function<String,String> resolver) {
        dbNameResolver = resolver;
    }

    public static void setLeaseLivenessCheck(BooleanSupplier check) {
        leaseLivenessCheck = check;
    }

    public static void setParallelWorkersActive(boolean active) {
        parallelWorkersActive = active;
    }

    public static Connection getConnection(String dbName) throws SQLException {
        BooleanSupplier check = leaseLivenessCheck;
        if (parallelWorkersActive && check != null) check.getAsBoolean();
        Function<String,String> resolver = dbNameResolver;
        return HikariConnectionManager.getConnection(resolver == null ? dbName : resolver.apply(dbName));
    }
}
