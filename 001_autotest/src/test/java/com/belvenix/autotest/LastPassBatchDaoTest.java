/*
 * Checks LastPassBatchDao against the "Mysql" connection by seeding the lastPassBatch, batchRun
 * and testResult tables with plain SQL and then reading back what the DAO wrote or returned. Each
 * helper opens its own connection and binds its values in order. Every test starts from empty
 * tables. Times are whole-hour offsets from one fixed instant, so t(1) < t(2) < t(3) and
 * comparisons read at a glance.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.sql.SQLConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The last pass/fail jobs against MariaDB's database isomorphic, as server.properties names it. */
class LastPassBatchDaoTest {

    static Date t(int hour) {
        // The literal is a long, so hour * 3_600_000L is computed in long arithmetic. For example,
        // t(2) is the base plus 7,200,000 ms.
        return new Date(1_700_000_000_000L + hour * 3_600_000L);
    }

    static void sql(String statement, Object... values) throws Exception {
        try (Connection connection = SQLConnectionManager.getConnection("Mysql");
             PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1. Dates are bound as Timestamps so the time
                // of day is stored; other values, null included, pass through as they are.
                ps.setObject(i + 1, values[i] instanceof Date ? new Timestamp(((Date) values[i]).getTime()) : values[i]);
            }
            ps.execute();
        }
    }

    static void lastPass(String file, String showcase, Date pass, Date fail) throws Exception {
        // Binds file, showcase, last pass and last fail, each row with branch main and test number
        // 1, the same values that result() gives a TestResult. A null fail date leaves that column
        // null.
        sql("INSERT INTO lastPassBatch VALUES ('main', ?, 1, ?, ?, ?)", file, showcase, pass, fail);
    }

    static void batch(Date start, boolean done, boolean analyzed, String... fileResults) throws Exception {
        sql("INSERT INTO batchRun VALUES (?, NULL, ?, ?)", start, done, analyzed);
        // fileResults holds file and outcome in alternating pairs. An odd count would fail on
        // fileResults[i + 1]. Each pair becomes a testResult row keyed by the batch start time.
        for (int i = 0; i < fileResults.length; i += 2) {
            sql("INSERT INTO testResult VALUES (?, 'main', NULL, ?, 1, ?)", start, fileResults[i], fileResults[i + 1]);
        }
    }

    static TestResult result(Date batch, String file, String outcome) {
        TestResult result = new TestResult();
        result.setBatchStartTime(batch);
        result.setBranch("main");
        result.setTestFile(file);
        result.setTestNumber(1);
        result.setResult(outcome);
        return result;
    }

    /** file -> [lastPass, lastFail] of the records with no showcase */
    static Map<String,List<Date>> records() throws Exception {
        Map<String,List<Date>> records = new HashMap<String,List<Date>>();
        try (Connection connection = SQLConnectionManager.getConnection("Mysql");
             ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM lastPassBatch WHERE showcase = ''")) {
            while (rs.next()) {
                // Timestamps are turned back into plain Dates because Timestamp.equals rejects a
                // plain Date, and the assertions compare these against t(n) values.
                records.put(rs.getString("testFile"), Arrays.asList(date(rs.getTimestamp("lastPass")), date(rs.getTimestamp("lastFail"))));
            }
        }
        return records;
    }

    static Date date(Timestamp timestamp) {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    @BeforeEach
    void empty() throws Exception {
        // Runs before every test, so rows from one test never reach the next.
        for (String table : new String[] {"lastPassBatch", "testResult", "batchRun"}) sql("DELETE FROM " + table);
    }

    @Test
    void fetchLastPassFillsEachResultOfItsShowcase() throws Exception {
        lastPass("a", "", t(1), t(2));
        lastPass("b", "grid", t(3), null);
        List<TestResult> results = Arrays.asList(result(t(5), "a", "success"), result(t(5), "b", "failure"));
        LastPassBatchDao.fetchLastPass(results);
        assertEquals(t(1), results.get(0).getLastPassBatchStartTime());
        // b's record is stored under showcase grid, and result() sets no showcase, so b finds no
        // record and keeps a null last pass.
        assertNull(results.get(1).getLastPassBatchStartTime());
        // An empty list must not throw.
        LastPassBatchDao.fetchLastPass(new ArrayList<TestResult>());
    }

    @Test
    void updateLastPassAddsRowsAndMovesDatesOnlyForwards() throws Exception {
        lastPass("a", "", t(1), t(2));
        LastPassBatchDao.updateLastPass(Arrays.asList(
                result(t(3), "a", "failure"), result(t(3), "b", "success"), result(t(3), "c", "timeout")));
        Map<String,List<Date>> records = records();
        // a failed in batch t(3), so its last fail moves from t(2) to t(3) while its last pass
        // stays t(1). New file b gets a row with only a pass. The timeout for c adds no row.
        assertEquals(Arrays.asList(t(1), t(3)), records.get("a"));
        assertEquals(Arrays.asList(t(3), null), records.get("b"));
        assertNull(records.get("c"));

        // an older batch adds its new tests but moves no recorded date back
        LastPassBatchDao.updateLastPass(Arrays.asList(result(t(2), "a", "success"), result(t(2), "d", "failure")));
        records = records();
        // a's t(2) pass is later than its recorded pass t(1), yet the row stays t(1), t(3): the
        // test expects an existing row holding a newer date than the batch to be left alone.
        assertEquals(Arrays.asList(t(1), t(3)), records.get("a"));
        assertEquals(Arrays.asList(null, t(2)), records.get("d"));
    }

    @Test
    void lastTestResultsComeFromEarlierBatchesUpToAnAnalyzedOne() throws Exception {
        batch(t(4), true, false, "a", "failure", "n", "failure");
        batch(t(3), true, false, "a", "success");
        batch(t(2), true, true, "z", "success");
        batch(t(1), true, false, "e", "success");
        lastPass("a", "", null, t(2));
        lastPass("p", "", t(2), t(1));
        lastPass("f", "", t(1), t(2));
        lastPass("x", "", t(2), t(2));
        Map<String,String> expected = new HashMap<String,String>();
        expected.put("a_1", "success");
        expected.put("p_1", "success");
        expected.put("f_1", "failure");
        // Keys are file_number. a comes from the t(3) batch rather than its record's t(2) fail. n
        // appears only in the later t(4) batch. z and e lie in or past the analyzed t(2) batch and
        // are absent. p and f take whichever of their recorded dates is later. x, with both dates
        // equal, is left out.
        assertEquals(expected, LastPassBatchDao.getLastTestResults(Arrays.asList(result(t(3), "a", "success"))));
    }

    @Test
    void resultsPastAnUnfinishedBatchAreUnknown() throws Exception {
        batch(t(3), true, false, "a", "success");
        batch(t(2), false, false, "b", "failure");
        batch(t(1), true, false, "c", "success", "a", "failure");
        Map<String,String> expected = new HashMap<String,String>();
        expected.put("a_1", "success");
        expected.put("b_1", "unknown");
        expected.put("c_1", "unknown");
        // a keeps its t(3) success over the older t(1) failure. b sits in the unfinished t(2)
        // batch and c lies past it, so both are reported as unknown.
        assertEquals(expected, LastPassBatchDao.getLastTestResults(Arrays.asList(result(t(3), "a", "success"))));
    }
}
