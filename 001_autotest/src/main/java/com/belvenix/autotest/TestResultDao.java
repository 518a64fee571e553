/*
 * Reads the recorded test results from the testResult data source: either the distinct start times
 * of the batches for a showcase and branch, or the rows of one batch turned into TestResult
 * objects. Both public methods build a criteria map and pass it to the private fetch, which runs a
 * single fetch request and returns its rows as maps.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.datasource.DSRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

// reads the test results recorded for each batch, in data source testResult.
public class TestResultDao extends ConfiguredBase {

    /**
     * Returns the rows exactly as the request gives them. Each caller casts the values of the
     * columns it reads.
     */
    private static List<Map<String,?>> fetch(Map<String,Object> criteria) throws Exception {
        DSRequest dsReq = new DSRequest("testResult", "fetch");
        dsReq.setCriteria(criteria);
        return dsReq.execute().getDataList();
    }

    /** The start times of the batches with results for this showcase and branch, newest first. */
    public static List<Date> getLastBatchesTime(String showcase, String branch) throws Exception {
        Map<String,Object> criteria = new HashMap<String,Object>();
        criteria.put("showcase", showcase);
        criteria.put("branch", branch);
        // The reversed TreeSet drops the repeated start time that every row of the same batch
        // carries, and sorts the rest newest first. For example, rows at 10:00, 9:00 and 10:00
        // give [10:00, 9:00]. Each row must carry a batchStartTime.
        TreeSet<Date> times = new TreeSet<Date>(Collections.reverseOrder());
        for (Map<String,?> row : fetch(criteria)) {
            times.add((Date) row.get("batchStartTime"));
        }
        return new ArrayList<Date>(times);
    }

    /** The results of the batch that started at batchStart, for this showcase and branch. */
    public static List<TestResult> getTestsForBatch(Date batchStart, String showcase, String branch) throws Exception {
        Map<String,Object> criteria = new HashMap<String,Object>();
        criteria.put("batchStartTime", batchStart);
        criteria.put("showcase", showcase);
        criteria.put("branch", branch);
        List<TestResult> results = new ArrayList<TestResult>();
        for (Map<String,?> row : fetch(criteria)) {
            // Only the key and result columns are copied. Description, details, logs and times
            // stay null or zero.
            TestResult result = new TestResult();
            result.setBatchStartTime((Date) row.get("batchStartTime"));
            result.setShowcase((String) row.get("showcase"));
            result.setBranch((String) row.get("branch"));
            result.setTestFile((String) row.get("testFile"));
            // The Integer is unboxed into an int, so a row without a testNumber throws a
            // NullPointerException.
            result.setTestNumber((Integer) row.get("testNumber"));
            result.setResult((String) row.get("result"));
            results.add(result);
        }
        return results;
    }
}
