/*
 * Calls TestSchemaManager's parallel-lease and worker-schema methods as RPCs over HTTP through
 * RPCHost. Clients a and b each keep their own cookies, so the host sees them as two separate
 * sessions. Setup starts the host once and seeds a MariaDB batchRun row and an HSQLDB items table,
 * which worker schemas are expected to copy. After each test, cleanupParallelState(0) is called so
 * lease and worker state do not carry into the next test.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.servlet.RPCHost;
import com.belvenix.sql.SQLConnectionManager;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TestSchemaManager called as RPCs on HTTP sessions, through the host stand-in, on MariaDB and HSQLDB. */
public class TestSchemaManagerTest {

    /**
     * One host serves every test and is stopped after the last.
     */
    static Server host;
    /**
     * A separate CookieManager per client keeps each session cookie apart.
     */
    final HttpClient a = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    final HttpClient b = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes any free port; call() reads the actual address from host.getURI().
        host = RPCHost.start(0);
        // batchRun is reduced to one row with showcase grid, the row each worker copy is later
        // counted for.
        sql("Mysql", "DELETE FROM batchRun", "INSERT INTO batchRun VALUES (NOW(), 'grid', 1, 0)");
        // The table is dropped first so a rerun still holds exactly one row.
        sql("HSQLDB", "CREATE SCHEMA IF NOT EXISTS isomorphic", "DROP TABLE IF EXISTS isomorphic.items",
                "CREATE TABLE isomorphic.items (id INT, name VARCHAR(20))", "INSERT INTO isomorphic.items VALUES (1, 'one')");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @AfterEach
    void cleanUp() throws Exception {
        TestSchemaManager.cleanupParallelState(0);
    }

    static String sql(String db, String... statements) throws Exception {
        String last = null;
        try (Connection connection = SQLConnectionManager.getConnection(db)) {
            for (String statement : statements) {
                Statement st = connection.createStatement();
                // Only statements that produce a result set change the answer: the first column of
                // their first row, or null when no row comes back.
                if (st.execute(statement)) {
                    ResultSet rs = st.getResultSet();
                    last = rs.next() ? rs.getString(1) : null;
                }
            }
        }
        return last;
    }

    /** Called as an RPC: the catalog and schema that a connection to db opens in this session. */
    public static String databaseOf(String db) throws Exception {
        try (Connection connection = SQLConnectionManager.getConnection(db)) {
            // The tests expect MariaDB to report its database as the catalog with a null schema,
            // and HSQLDB to report the worker as the schema.
            return connection.getCatalog() + " " + connection.getSchema();
        }
    }

    static String call(HttpClient session, String method, String... args) throws Exception {
        // databaseOf is declared in this class; every other method name goes to TestSchemaManager.
        String cls = method.equals("databaseOf") ? TestSchemaManagerTest.class.getName() : TestSchemaManager.class.getName();
        StringBuilder url = new StringBuilder(host.getURI() + "rpc?className=" + cls + "&methodName=" + method);
        for (String arg : args) url.append("&arg=").append(arg);
        HttpResponse<String> response = session.send(HttpRequest.newBuilder(URI.create(url.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // RPCHost answers 500 with the exception message when a method throws, so errors arrive as
        // "ERROR 500: message" and can be matched as one string.
        return (response.statusCode() == 200 ? "" : "ERROR " + response.statusCode() + ": ") + response.body();
    }

    static void ageHeartbeat() throws Exception {
        Field heartbeat = TestSchemaManager.class.getDeclaredField("parallelLeaseLastHeartbeat");
        heartbeat.setAccessible(true);
        // Setting the private static heartbeat 31 seconds in the past makes the lease look stale
        // without waiting.
        heartbeat.setLong(null, System.currentTimeMillis() - 31_000);
    }

    static String workerTables() throws Exception {
        // Returns the worker table counts as "MariaDB HSQLDB", for example "0 0" once every worker
        // schema is gone. The underscore is escaped because it is a LIKE wildcard, and HSQLDB
        // needs the ESCAPE clause to honor the backslash.
        return sql("Mysql", "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema LIKE 'isomorphic\\_w%'") + " "
                + sql("HSQLDB", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA LIKE 'isomorphic\\_w%' ESCAPE '\\'");
    }

    @Test
    void leaseHasOneHolderUntilItsHeartbeatGoesStale() throws Exception {
        assertEquals("LEASE_ACQUIRED", call(a, "claimParallelLease", "runner-1"));
        // While a's lease is fresh, b can neither claim it nor heartbeat it.
        assertTrue(call(b, "claimParallelLease", "runner-2").startsWith("ERROR 500: Tomcat already has an active parallel-test lease held by runner-1"));
        assertTrue(call(b, "heartbeatParallelLease", "runner-2").startsWith("ERROR 500: Heartbeat refused"));
        assertEquals("OK", call(a, "heartbeatParallelLease", "runner-1"));
        // A release from a session that does not hold the lease is ignored, not an error.
        assertEquals("not holder, ignoring", call(b, "releaseParallelLease", "runner-2"));
        assertEquals("true", call(a, "reconcileParallelLease"));

        ageHeartbeat();
        // Once a's heartbeat is stale, b takes the lease over.
        assertEquals("LEASE_ACQUIRED", call(b, "claimParallelLease", "runner-2"));
        ageHeartbeat();
        // With b's heartbeat aged too, the test expects reconcile to answer false and leave no
        // lease, so b's later release finds none.
        assertEquals("false", call(a, "reconcileParallelLease"));
        assertEquals("no lease held", call(b, "releaseParallelLease", "runner-2"));
    }

    @Test
    void workerSchemasAreCopiedRegisteredAndDropped() throws Exception {
        assertEquals("ERROR 500: workerCount must be positive", call(a, "createWorkerSchemas", "0"));
        Config config = Config.getGlobal();
        // Stored as the String "true". Creating workers is expected to replace it with
        // Boolean.FALSE, and destroying them to restore the String.
        config.put("sql.wrapConnections", "true");
        assertEquals("Created 2 worker schemas", call(a, "createWorkerSchemas", "2"));
        assertEquals(Boolean.FALSE, config.get("sql.wrapConnections"));
        // Worker numbers start at 0, so two workers give W0 and W1, each suffixed onto the data
        // source name.
        assertEquals("jdbc:mariadb://localhost:3306/isomorphic_w1", config.getString("sql.Mysql2_W1.driver.url"));
        assertEquals("isomorphic_w0", config.getString("sql.HSQLDB_W0.default.schema"));
        for (String w : new String[] {"0", "1"}) {
            assertEquals("1", sql("Mysql", "SELECT COUNT(*) FROM isomorphic_w" + w + ".batchRun WHERE showcase = 'grid'"));
            // The HSQLDB schema name is quoted because it is lower case; ITEMS is upper case
            // because it was created unquoted.
            assertEquals("one", sql("HSQLDB", "SELECT name FROM \"isomorphic_w" + w + "\".ITEMS"));
        }

        assertEquals("Destroyed worker schemas", call(a, "destroyWorkerSchemas", "0"));
        assertEquals("0 0", workerTables());
        assertTrue(config.getSubtree("sql.Mysql_W0").isEmpty());
        assertEquals("true", config.get("sql.wrapConnections"));
    }

    @Test
    void boundSessionReachesItsWorkerSchema() throws Exception {
        assertEquals("LEASE_ACQUIRED", call(a, "claimParallelLease", "runner-1"));
        // Before a worker is bound, the name comes back unchanged.
        assertEquals("Mysql", call(a, "resolveWorkerDbName", "Mysql"));
        call(a, "createWorkerSchemas", "2");
        assertEquals("Bound worker 1", call(a, "bindWorkerSchema", "1"));
        assertEquals("Mysql_W1", call(a, "resolveWorkerDbName", "Mysql"));
        assertEquals("Other", call(a, "resolveWorkerDbName", "Other"));
        // The binding belongs to session a only, and names other than the database's pass through
        // unchanged.
        assertEquals("Mysql", call(b, "resolveWorkerDbName", "Mysql"));
        assertEquals("isomorphic_w1 null", call(a, "databaseOf", "Mysql"));
        assertTrue(call(a, "databaseOf", "HSQLDB").endsWith(" isomorphic_w1"));
        assertEquals("isomorphic null", call(b, "databaseOf", "Mysql"));
        // Called directly, not as an RPC. Worker 5 was never created, and the expected answer is
        // the plain name.
        assertEquals("Mysql", TestSchemaManager.getWorkerDbName("Mysql", 5));

        // Releasing the lease is expected to drop the worker tables and unbind the session as
        // well.
        assertEquals("released", call(a, "releaseParallelLease", "runner-1"));
        assertEquals("0 0", workerTables());
        assertEquals("Mysql", call(a, "resolveWorkerDbName", "Mysql"));
    }
}
