package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.DBSnapshotRegistry;
import com.belvenix.sql.DBType;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDriver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;

/**
 * Per-worker DB-table isolation for the parallel pwRunner topology.
 * <p>
 * Each pwRunner worker is a distinct Tomcat session bound to its own set of
 * database schemas: for every duplicated DB the base schema {@code isomorphic}
 * is copied into {@code isomorphic_w0}, {@code isomorphic_w1}, ...,
 * {@code isomorphic_wN-1}.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #createWorkerSchemas} - called once at pwRunner fixture start
 *       with {@code workerCount}; creates the N worker schemas and copies the
 *       base schema into each.</li>
 *   <li>{@link #bindWorkerSchema} - called by each worker on its session. Sets
 *       {@link #SESSION_WORKER_ID} on the session so downstream DB requests
 *       route to the right schema.</li>
 *   <li>{@link #resolveWorkerDbName} - installed as
 *       {@link com.belvenix.sql.SQLConnectionManager#setDbNameResolver}.
 *       Rewrites {@code dbName -> dbName_W<n>} when a worker id is bound to the
 *       session AND the target db is one of {@link #DUPLICATED_DBS}.</li>
 *   <li>{@link #destroyWorkerSchemas} - drops the N schemas and releases the
 *       per-worker db configs and pools.</li>
 * </ol>
 *
 * <h3>Dynamic DB registration</h3>
 * <p>
 * At worker-pool startup the {@code sql.<db>} config subtree is cloned into
 * {@code sql.<db>_W<n>} for each worker, {@code driver.databaseName} /
 * {@code default.schema} are pointed at the worker schema, and
 * {@link SQLDriver#purgeSqlConfig} is called so the new pool is picked up.
 * On teardown the pools are unregistered and the configs purged again.
 *
 * <h3>Single-worker path</h3>
 * <p>
 * When the session attribute is absent, the resolver returns the raw dbName
 * unchanged.
 */
public class TestSchemaManager {
    private static Logger log = new Logger(TestSchemaManager.class.getName());

    /**
     * The session value under this key must be an Integer, or the resolver ignores it.
     */
    public static final String SESSION_WORKER_ID = "_testWorkerSchemaId";

    /** Base DB names that are duplicated per worker, mapped to their source schema. */
    private static final java.util.Map<String, String> DUPLICATED_DBS = new java.util.HashMap<String, String>();

    static {
        // Mysql and Mysql2 share a source schema, so their worker schemas are copied once per
        // engine type.
        DUPLICATED_DBS.put("Mysql", "isomorphic");
        DUPLICATED_DBS.put("Mysql2", "isomorphic");
        DUPLICATED_DBS.put("HSQLDB", "isomorphic");
    }

    // Worker DB names ({@code <origDb>_W<n>}) registered by registerWorkerDbConfigs;
    // null when no parallel run is active.
    private static volatile java.util.Set<String> workerDbNames = null;

    // Maps "<origDb>:<worker>" to the worker schema name.
    private static java.util.Map<String, String> workerSchemaNames = new java.util.HashMap<String, String>();

    // Value of sql.wrapConnections captured by createWorkerSchemas and
    // restored by cleanupParallelState.
    private static Object savedWrapConnections = null;

    // ---------------------------------------------------------------------------
    // Parallel-worker process lease.
    //
    // At most ONE parallel test run can be active per Tomcat at any time. The
    // pwRunner process claims the lease and heartbeats while running. A lease
    // with no heartbeat in the last HEARTBEAT_TTL_MS is treated as stale and
    // may be evicted by a fresh claim.
    // ---------------------------------------------------------------------------
    private static final long HEARTBEAT_TTL_MS = 30_000;
    /**
     * These fields are volatile so reconcileParallelLease can read them without the lock.
     */
    private static volatile String parallelLeaseHolder = null;
    private static volatile long parallelLeaseClaimedAt = 0;
    private static volatile long parallelLeaseLastHeartbeat = 0;

    static {
        // Install the resolver - this is the hook that rewrites dataSource
        // names on per-request lookup. The resolver consults the request
        // thread's RequestContext.
        SQLConnectionManager.setDbNameResolver(
            TestSchemaManager::resolveWorkerDbName);

        // Liveness check for the parallel lease; tears down worker-pool state
        // when the lease holder has stopped heartbeating.
        SQLConnectionManager.setLeaseLivenessCheck(
            TestSchemaManager::reconcileParallelLease);
    }

    /**
     * Claim the per-Tomcat parallel-test process lease. Throws if another
     * process holds an active (heartbeat-fresh) lease. Stale leases are
     * auto-evicted and replaced.
     *
     * @param holderId opaque token identifying the caller;
     *                 used for heartbeat and release matching.
     * @return RPCResponse.data = "LEASE_ACQUIRED"
     */
    public static synchronized com.belvenix.rpc.RPCResponse claimParallelLease(String holderId) throws Exception {
        // A null or empty holder is stored as "unknown". That caller must then heartbeat and
        // release with "unknown", because a null id never matches.
        if (holderId == null || holderId.isEmpty()) holderId = "unknown";
        if (parallelLeaseHolder != null) {
            long age = System.currentTimeMillis() - parallelLeaseLastHeartbeat;
            if (age <= HEARTBEAT_TTL_MS) {
                String msg = "Tomcat already has an active parallel-test lease held by "
                    + parallelLeaseHolder + " since " + new Date(parallelLeaseClaimedAt)
                    + " (last heartbeat " + age + "ms ago).  The current process is still running; "
                    + "wait for it to finish, kill it, or restart Tomcat to force-release the lease.";
                log.warn("Refused parallel lease claim from " + holderId + "; current holder=" + parallelLeaseHolder);
                throw new Exception(msg);
            }
            // Stale - evict and proceed.
            log.warn("Stale parallel lease (holder=" + parallelLeaseHolder
                + ", lastHeartbeat=" + age + "ms ago) evicted by claim from " + holderId);
            try {
                // Passing 0 makes cleanup infer the worker count from workerSchemaNames, so the
                // evicted run's schemas are still dropped. A failed cleanup is only logged, and
                // the new claim proceeds anyway.
                cleanupParallelState(/* workerCount */ 0);
            } catch (Exception e) {
                log.warn("eviction cleanup failed", e);
            }
        }
        // The claim time doubles as the first heartbeat, so a new lease starts fresh.
        parallelLeaseHolder = holderId;
        parallelLeaseClaimedAt = System.currentTimeMillis();
        parallelLeaseLastHeartbeat = parallelLeaseClaimedAt;
        log.info("parallelLease acquired by " + holderId);
        com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
        resp.setData("LEASE_ACQUIRED");
        return resp;
    }

    /** Update the heartbeat timestamp. Throws if holderId != current lease holder. */
    public static synchronized com.belvenix.rpc.RPCResponse heartbeatParallelLease(String holderId) throws Exception {
        // A null holderId is always refused.
        if (parallelLeaseHolder == null || !parallelLeaseHolder.equals(holderId)) {
            throw new Exception("Heartbeat refused: you are not the lease holder (current="
                + (parallelLeaseHolder == null ? "(none)" : parallelLeaseHolder)
                + ", caller=" + holderId + ")");
        }
        parallelLeaseLastHeartbeat = System.currentTimeMillis();
        com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
        resp.setData("OK");
        return resp;
    }

    /** Release the lease + tear down any per-Tomcat state the lease wrapped. */
    public static synchronized com.belvenix.rpc.RPCResponse releaseParallelLease(String holderId) throws Exception {
        // With no lease held, no cleanup runs.
        if (parallelLeaseHolder == null) {
            com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
            resp.setData("no lease held");
            return resp;
        }
        // Unlike a heartbeat, a release from a non-holder is answered normally rather than thrown,
        // and the lease and state are left untouched.
        if (!parallelLeaseHolder.equals(holderId)) {
            log.warn("releaseParallelLease ignored: holderId mismatch (current="
                + parallelLeaseHolder + ", caller=" + holderId + ")");
            com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
            resp.setData("not holder, ignoring");
            return resp;
        }
        log.info("parallelLease released by " + holderId);
        cleanupParallelState(/* workerCount */ 0);
        com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
        resp.setData("released");
        return resp;
    }

    /**
     * Inspect the parallel-lease heartbeat. Returns {@code true} when a lease is
     * still actively heartbeating. Returns {@code false} in two cases:
     * <ol>
     *   <li>No lease is held (the common single-worker case).</li>
     *   <li>A lease IS held but its heartbeat has gone stale (&gt;
     *       {@link #HEARTBEAT_TTL_MS} since the last heartbeat). In that case
     *       the holder is presumed dead and worker-pool state is torn down
     *       via {@link #cleanupParallelState}.</li>
     * </ol>
     */
    public static boolean reconcileParallelLease() {
        String holder = parallelLeaseHolder;
        if (holder == null) return false;
        long age = System.currentTimeMillis() - parallelLeaseLastHeartbeat;
        // This is an unlocked fast path that relies on the volatile fields. A heartbeat exactly
        // HEARTBEAT_TTL_MS old still counts as live.
        if (age <= HEARTBEAT_TTL_MS) return true;
        synchronized (TestSchemaManager.class) {
            // Re-check under the lock - another thread might have cleaned up
            // already between our snapshot and the synchronized block.
            if (parallelLeaseHolder == null) return false;
            long ageNow = System.currentTimeMillis() - parallelLeaseLastHeartbeat;
            if (ageNow <= HEARTBEAT_TTL_MS) return true;
            log.warn("Parallel lease heartbeat stale (holder=" + parallelLeaseHolder
                + ", " + ageNow + "ms since last heartbeat, ttl=" + HEARTBEAT_TTL_MS
                + "ms) -- presuming pwRunner died, running cleanup");
            try {
                // cleanupParallelState synchronizes on this same class monitor, so re-entering it
                // while holding the lock does not block.
                cleanupParallelState(/* workerCount */ 0);
            } catch (Exception e) {
                log.warn("stale-lease cleanup failed", e);
            }
            return false;
        }
    }

    /**
     * First-time setup for a test run. Creates N worker schemas per
     * duplicatable DB, copies the base schema into each, and registers
     * per-worker dataSources via {@link SQLDriver#purgeSqlConfig}.
     *
     * @param workerCount number of workers - worker schemas {@code _w0..._wN-1}
     */
    public static com.belvenix.rpc.RPCResponse createWorkerSchemas(int workerCount) throws Exception {
        // Zero or a negative count is rejected here. Only cleanup treats a non-positive count as
        // "infer".
        if (workerCount <= 0)
            throw new IllegalArgumentException("workerCount must be positive");
        log.info("createWorkerSchemas(" + workerCount + ")");

        // Defensive auto-stop: if a prior autotest is still running on the
        // global key, call testEnd so its mysql-restore completes before the
        // base schemas are copied.
        DBSnapshotRegistry.Snapshot globalState =
            DBSnapshotRegistry.globalState();
        // This finishes the prior test's restore first, so the base schema is in its restored
        // state when it is copied.
        if (globalState != null && globalState.running) {
            log.warn("createWorkerSchemas: detected autotest still running on global key"
                + " (priorTestURL=" + globalState.testURL
                + ") - calling testEnd to drain Phase 2 mysql-restore before iterating master tables");
            com.belvenix.tools.AdminConsole.testEnd(
                globalState.testURL == null ? "createWorkerSchemas-defensive" : globalState.testURL);
        }

        // Disable per-request connection wrapping for the duration of the run.
        // The previous value is stashed and restored in cleanupParallelState. After a prior run
        // that never cleaned up (its worker DBs still registered), the value it stashed is kept.
        Config globalConfig = Config.getGlobal();
        // A null here means the key was unset, and cleanup then removes the key instead of
        // restoring a value.
        if (workerDbNames == null)
            savedWrapConnections = globalConfig.get("sql.wrapConnections");
        globalConfig.put("sql.wrapConnections", Boolean.FALSE);
        log.info("Disabled sql.wrapConnections for parallel test run"
            + " (previous value: " + savedWrapConnections + ")");

        // Defensive: drop any stale worker schemas from a prior run that didn't
        // clean up.
        dropWorkerSchemasForDbs(workerCount, DUPLICATED_DBS.keySet());

        // Register the per-worker dataSource configs.
        registerWorkerDbConfigs(workerCount);

        // Track engine+schema pairs already copied so the same schema isn't
        // copied again for another DB name on the same engine.
        java.util.Set<String> enginesCopied = new java.util.HashSet<String>();
        for (java.util.Map.Entry<String, String> entry : DUPLICATED_DBS.entrySet()) {
            String origDb = entry.getKey();
            String srcSchema = entry.getValue();

            // Unreachable DBs get no worker mapping, so cleanup will not count them.
            if (!isDbReachable(origDb)) {
                log.info("Skipping schema duplication for unreachable db: " + origDb);
                continue;
            }
            DBType dbType;
            try {
                dbType = DBType.forDb(origDb);
            } catch (Exception e) {
                log.warn("DBType.forDb(" + origDb + ") failed", e);
                continue;
            }

            String engineKey = dbType.name() + ":" + srcSchema;
            boolean alreadyCopied = enginesCopied.contains(engineKey);

            for (int w = 0; w < workerCount; w++) {
                String workerSchema = workerSchemaName(srcSchema, w);
                // When an earlier DB in this loop has the same engine type and source schema
                // (Mysql and Mysql2 both map to "isomorphic"), the copy is skipped and only the
                // worker-to-schema mapping is recorded. HashMap iteration order decides which DB
                // name performs the copy.
                if (!alreadyCopied) {
                    copySchema(origDb, srcSchema, workerSchema);
                }
                // The mapping is recorded even when the copy was skipped. Cleanup later derives
                // the worker count from these keys.
                workerSchemaNames.put(origDb + ":" + w, workerSchema);
            }
            enginesCopied.add(engineKey);
        }

        com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
        resp.setData("Created " + workerCount + " worker schemas");
        return resp;
    }

    /**
     * Teardown: drop worker schemas, unregister dynamic dataSource configs and
     * restore sql.wrapConnections. Delegates to {@link #cleanupParallelState(int)}.
     */
    public static com.belvenix.rpc.RPCResponse destroyWorkerSchemas(int workerCount) throws Exception {
        // A workerCount of 0 or less makes cleanup infer the count itself.
        log.info("destroyWorkerSchemas(" + workerCount + ")");
        cleanupParallelState(workerCount);
        com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
        resp.setData("Destroyed worker schemas");
        return resp;
    }

    /**
     * Tear down per-Tomcat parallel-test state. Clears the parallel-workers
     * marker and the lease, drops worker schemas, unregisters the pools for
     * {@code _W<N>} names, removes the dynamic {@code sql.<db>_W<N>} Config
     * subtrees, clears the worker-name / worker-schema state, and restores
     * the global {@code sql.wrapConnections} setting that
     * {@link #createWorkerSchemas} turned off.
     *
     * <p>When {@code workerCount <= 0} the worker count is inferred from
     * {@link #workerSchemaNames} (highest registered worker index + 1).
     */
    public static synchronized void cleanupParallelState(int workerCount) throws Exception {
        // The workers-active flag and the lease are cleared before any schema is dropped.
        SQLConnectionManager.setParallelWorkersActive(false);
        // Also clear the lease record so a subsequent claim goes through the
        // normal path instead of the stale-eviction one.
        parallelLeaseHolder = null;
        parallelLeaseClaimedAt = 0;
        parallelLeaseLastHeartbeat = 0;

        // Resolve worker count: explicit caller value wins, otherwise infer
        // from workerSchemaNames so the stale-eviction path (workerCount=0)
        // still drops schemas that were created earlier.
        int n = workerCount;
        if (n <= 0) {
            int max = -1;
            for (String key : workerSchemaNames.keySet()) {
                // lastIndexOf is used so that only the text after the final colon is parsed as the
                // worker index. Keys with a non-numeric suffix are ignored.
                int colon = key.lastIndexOf(':');
                if (colon < 0) continue;
                try {
                    max = Math.max(max, Integer.parseInt(key.substring(colon + 1)));
                } catch (NumberFormatException e) {}
            }
            // Infers the count from the highest worker index seen. For example, keys "Mysql:0" and
            // "HSQLDB:2" give max 2 and n 3. With no keys, max stays -1 and n becomes 0, so no
            // schemas are dropped and no config subtrees are cleared.
            n = max + 1;
        }

        if (n > 0) {
            dropWorkerSchemasForDbs(n, DUPLICATED_DBS.keySet());
        }

        // workerDbNames is null when no parallel run is active, in which case there are no pools
        // to unregister.
        if (workerDbNames != null) {
            for (String dbName : workerDbNames) {
                try {
                    com.belvenix.sql.HikariConnectionManager.unregister(dbName);
                } catch (Exception e) {
                    log.warn("unregister pool " + dbName, e);
                }
                SQLDriver.purgeSqlConfig(dbName);
            }
        }

        // Remove the dynamic sql.<db>_W<N> subtrees created in
        // registerWorkerDbConfigs.
        Config globalConfig = Config.getGlobal();
        // Subtrees are cleared for every duplicated DB and every index below n, including DBs that
        // were never registered because they were unreachable.
        for (int w = 0; w < n; w++) {
            for (Iterator<String> it = DUPLICATED_DBS.keySet().iterator(); it.hasNext(); ) {
                String origDb = it.next();
                globalConfig.clearSubtree("sql." + origDb + "_W" + w);
            }
        }

        workerDbNames = null;
        workerSchemaNames.clear();

        // This is the counterpart to createWorkerSchemas. Restoring a null would not be the same
        // as leaving the key absent, so the key is removed instead.
        if (savedWrapConnections != null) {
            globalConfig.put("sql.wrapConnections", savedWrapConnections);
            log.info("Restored sql.wrapConnections to " + savedWrapConnections);
        } else {
            globalConfig.remove("sql.wrapConnections");
            log.info("Removed sql.wrapConnections (was null before)");
        }
        savedWrapConnections = null;
    }

    /**
     * Bind the current session to a specific worker schema. Subsequent DB
     * RPCs on this session route to {@code <db>_W<workerId>}.
     */
    public static com.belvenix.rpc.RPCResponse bindWorkerSchema(int workerId) throws Exception {
        RequestContext ctx = RequestContext.getThreadLocal();
        // This throws when called outside a servlet request.
        if (ctx == null || ctx.request == null)
            throw new IllegalStateException("no RequestContext on bindWorkerSchema");
        HttpServletRequest req = ctx.request;
        // Creates the session if none exists, so the binding survives to later requests.
        HttpSession session = req.getSession(true);
        // The worker id is not range-checked. An id with no registered data source makes
        // getWorkerDbName fall back to the base name.
        session.setAttribute(SESSION_WORKER_ID, Integer.valueOf(workerId));
        log.info("bindWorkerSchema(" + workerId + ") session=" + session.getId());
        com.belvenix.rpc.RPCResponse resp = new com.belvenix.rpc.RPCResponse();
        resp.setData("Bound worker " + workerId);
        return resp;
    }

    /**
     * DB-name resolver installed via {@link SQLConnectionManager#setDbNameResolver}.
     *
     * Rewrites {@code db} to {@code db_W<id>} when:
     *  - a worker-schema fixture is active (workerDbNames non-empty), AND
     *  - a worker id is bound to the current session.
     */
    public static String resolveWorkerDbName(String dbName) {
        // This is the single-worker path: with no registered worker DBs, every name passes through
        // unchanged.
        if (workerDbNames == null || workerDbNames.isEmpty())
            return dbName;
        RequestContext ctx = RequestContext.getThreadLocal();
        if (ctx == null || ctx.request == null)
            return dbName;
        // getSession(false) is used so a DB lookup never creates a session.
        HttpSession session = ctx.request.getSession(false);
        if (session == null) return dbName;
        Object raw = session.getAttribute(SESSION_WORKER_ID);
        // Any attribute value other than an Integer leaves the name unchanged.
        if (!(raw instanceof Integer)) return dbName;
        return getWorkerDbName(dbName, ((Integer) raw).intValue());
    }

    /**
     * Return the worker-specific dataSource name for a given DB, or the original
     * name if it isn't a duplicatable DB or no such worker DB is registered.
     */
    public static String getWorkerDbName(String dbName, int workerId) {
        // A null name or a DB that is not duplicated is returned as given.
        if (dbName != null && DUPLICATED_DBS.containsKey(dbName)) {
            // Data-source names use an upper-case "_W" while schema names use a lower-case "_w".
            // For example, Mysql with worker 2 resolves to data source "Mysql_W2", whose schema is
            // "isomorphic_w2".
            String workerName = dbName + "_W" + workerId;
            if (workerDbNames != null && workerDbNames.contains(workerName))
                return workerName;
            return dbName;
        }
        return dbName;
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private static String workerSchemaName(String srcSchema, int workerId) {
        // For example, ("isomorphic", 3) gives "isomorphic_w3".
        return srcSchema + "_w" + workerId;
    }

    /**
     * Clone Config sql.<db> into sql.<db>_W<wid> so a dedicated pool can be
     * opened for each worker, then call SQLDriver.purgeSqlConfig so the new
     * section is picked up.
     */
    private static void registerWorkerDbConfigs(int workerCount) {
        Config globalConfig = Config.getGlobal();
        java.util.Set<String> newNames = new java.util.HashSet<String>();
        for (java.util.Map.Entry<String, String> entry : DUPLICATED_DBS.entrySet()) {
            String origDb = entry.getKey();
            String srcSchema = entry.getValue();
            if (!isDbReachable(origDb)) continue;
            Config srcSubtree = globalConfig.getSubtree("sql." + origDb);
            if (srcSubtree == null || srcSubtree.isEmpty()) {
                log.warn("No config for sql." + origDb + " - worker pool registration skipped");
                continue;
            }
            for (int w = 0; w < workerCount; w++) {
                String workerDb = origDb + "_W" + w;
                String workerSchema = workerSchemaName(srcSchema, w);
                // Copy the sql.<db> entries into sql.<db>_W<w>.
                for (Iterator i = srcSubtree.keySet().iterator(); i.hasNext(); ) {
                    String key = (String) i.next();
                    Object value = srcSubtree.get(key);
                    // Null values are not copied. The schema keys below always override the copied
                    // ones.
                    if (value != null)
                        globalConfig.put("sql." + workerDb + "." + key, value);
                }
                // Redirect the schema. Both MySQL ({@code driver.databaseName})
                // and HSQLDB ({@code default.schema}) keys are overridden.
                globalConfig.put("sql." + workerDb + ".driver.databaseName", workerSchema);
                globalConfig.put("sql." + workerDb + ".default.schema", workerSchema);
                // JDBC URL - if present, replace the base schema name in it too.
                String url = srcSubtree.getString("driver.url");
                if (url != null) {
                    globalConfig.put("sql." + workerDb + ".driver.url",
                        url.replace(srcSchema, workerSchema));
                }
                // Purge the cached config so the new pool is picked up on
                // the first lookup.
                SQLDriver.purgeSqlConfig(workerDb);
                newNames.add(workerDb);
                log.info("Registered worker DB config: " + workerDb + " -> schema " + workerSchema);
            }
        }
        // Publish the worker DB set only after all configs above are in place.
        workerDbNames = java.util.Collections.unmodifiableSet(newNames);
        // This is set even when no worker DB was registered.
        SQLConnectionManager.setParallelWorkersActive(true);
    }

    /**
     * Copy the base schema into one worker schema. For MySQL this is
     * {@code DROP DATABASE IF EXISTS <dst>; CREATE DATABASE <dst>} followed by
     * {@code CREATE TABLE ... LIKE} + {@code INSERT ... SELECT} per table. For
     * HSQLDB it is {@code DROP/CREATE SCHEMA} followed by
     * {@code CREATE TABLE ... AS (SELECT ...) WITH DATA} per table. Other DB
     * types are left empty.
     *
     * Any failure is propagated to the caller.
     */
    private static void copySchema(String origDb, String srcSchema, String dstSchema) throws Exception {
        log.info("copySchema origDb=" + origDb + " src=" + srcSchema + " dst=" + dstSchema);
        DBType dbType = DBType.forDb(origDb);
        Connection conn = null;
        Statement stmt = null;
        try {
            // The connection belongs to the base DB, so the worker schema is created on the same
            // server as the source.
            conn = SQLConnectionManager.getConnection(origDb);
            stmt = conn.createStatement();
            if (dbType == DBType.MySQL) {
                // MySQL: DROP/CREATE a database and copy each table's
                // structure + data via CREATE TABLE LIKE + INSERT SELECT.
                stmt.execute("DROP DATABASE IF EXISTS `" + dstSchema + "`");
                stmt.execute("CREATE DATABASE `" + dstSchema
                    + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
                // List the tables in the source schema.
                java.util.List<String> tables = listMySQLTables(stmt, srcSchema);
                for (String t : tables) {
                    // CREATE TABLE LIKE copies the column definitions and indexes, and the
                    // following INSERT copies the rows.
                    stmt.execute("CREATE TABLE `" + dstSchema + "`.`" + t
                        + "` LIKE `" + srcSchema + "`.`" + t + "`");
                    stmt.execute("INSERT INTO `" + dstSchema + "`.`" + t
                        + "` SELECT * FROM `" + srcSchema + "`.`" + t + "`");
                }
                log.info("Copied " + tables.size() + " MySQL tables to " + dstSchema);
            } else if (dbType == DBType.HSQLDB) {
                // HSQLDB: same DROP/CREATE + per-table clone pattern.
                stmt.execute("DROP SCHEMA IF EXISTS \"" + dstSchema + "\" CASCADE");
                stmt.execute("CREATE SCHEMA \"" + dstSchema + "\"");
                java.util.List<String> tables = listHSQLDBTables(stmt, srcSchema);
                for (String t : tables) {
                    stmt.execute("CREATE TABLE \"" + dstSchema + "\".\"" + t
                        + "\" AS (SELECT * FROM \"" + srcSchema.toUpperCase() + "\".\"" + t + "\") WITH DATA");
                }
                log.info("Copied " + tables.size() + " HSQLDB tables to " + dstSchema);
            } else {
                // No schema is created for other engines, yet the worker data source is still
                // registered.
                log.warn("Schema copy not implemented for DBType " + dbType + " - leaving " + dstSchema + " empty");
            }
        } finally {
            if (stmt != null) try { stmt.close(); } catch (Exception e) {}
            if (conn != null) try { conn.close(); } catch (Exception e) {}
        }
    }

    /**
     * Drop {@code workerCount} worker schemas for each engine referenced by
     * {@code origDbs}, once per engine+schema pair.
     *
     * Idempotent - every DROP is {@code IF EXISTS}; errors are logged but do
     * not abort the loop so a single broken worker does not block the rest of
     * the cleanup.
     */
    private static void dropWorkerSchemasForDbs(int workerCount, java.util.Set<String> origDbs) {
        java.util.Set<String> enginesDropped = new java.util.HashSet<String>();
        for (String origDb : origDbs) {
            if (!isDbReachable(origDb)) continue;
            String srcSchema = DUPLICATED_DBS.get(origDb);
            DBType dbType;
            try {
                dbType = DBType.forDb(origDb);
            } catch (Exception e) {
                log.warn("DBType.forDb(" + origDb + ") failed", e);
                continue;
            }
            String engineKey = dbType.name() + ":" + srcSchema;
            // Each engine and schema pair is dropped only once, matching the copy rule in
            // createWorkerSchemas.
            if (enginesDropped.contains(engineKey)) continue;
            enginesDropped.add(engineKey);
            Connection conn = null;
            Statement stmt = null;
            try {
                conn = SQLConnectionManager.getConnection(origDb);
                stmt = conn.createStatement();
                // Each drop has its own try, so one failing schema does not stop the rest.
                for (int w = 0; w < workerCount; w++) {
                    String wSchema = workerSchemaName(srcSchema, w);
                    try {
                        if (dbType == DBType.MySQL) {
                            stmt.execute("DROP DATABASE IF EXISTS `" + wSchema + "`");
                        } else if (dbType == DBType.HSQLDB) {
                            stmt.execute("DROP SCHEMA IF EXISTS \"" + wSchema + "\" CASCADE");
                        }
                    } catch (Exception e) {
                        log.warn("Error dropping worker schema " + wSchema, e);
                    }
                }
            } catch (Exception e) {
                log.warn("dropWorkerSchemasForDbs " + origDb, e);
            } finally {
                if (stmt != null) try { stmt.close(); } catch (Exception e) {}
                if (conn != null) try { conn.close(); } catch (Exception e) {}
            }
        }
    }

    private static java.util.List<String> listMySQLTables(Statement stmt, String schema) throws Exception {
        java.util.List<String> tables = new java.util.ArrayList<String>();
        ResultSet rs = null;
        try {
            // 'BASE TABLE' excludes views. The schema name is concatenated directly into the
            // query.
            rs = stmt.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema='"
                + schema + "' AND table_type='BASE TABLE'");
            while (rs.next()) tables.add(rs.getString(1));
        } finally {
            // Only the result set is closed here. The statement is owned by the caller.
            if (rs != null) try { rs.close(); } catch (Exception e) {}
        }
        return tables;
    }

    private static java.util.List<String> listHSQLDBTables(Statement stmt, String schema) throws Exception {
        java.util.List<String> tables = new java.util.ArrayList<String>();
        ResultSet rs = null;
        try {
            // HSQLDB stores unquoted identifiers in upper case, hence UPPER. 'BASE TABLE' excludes
            // views.
            rs = stmt.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=UPPER('"
                + schema + "') AND TABLE_TYPE='BASE TABLE'");
            while (rs.next()) tables.add(rs.getString(1));
        } finally {
            if (rs != null) try { rs.close(); } catch (Exception e) {}
        }
        return tables;
    }

    /**
     * Each check opens and closes a real connection. A null connection counts as unreachable.
     */
    private static boolean isDbReachable(String dbName) {
        Connection conn = null;
        try {
            conn = SQLConnectionManager.getConnection(dbName);
            return conn != null;
        } catch (Exception e) {
            log.info("Db " + dbName + " not reachable: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) try { conn.close(); } catch (Exception e) {}
        }
    }
}
