package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

// as its name suggests, deals in the pass/fail status of tests during a batch.
public class LastPassBatchDao extends ConfiguredBase {

    private static Logger log = new Logger(LastPassBatchDao.class.getName());

    // constants that match the datasource names.
    public static final String LAST_PASS_FIELD = "lastPass";
    public static final String LAST_FAIL_FIELD = "lastFail";

    /**
     * @param results a list of test result objects, all from the same batch.
     */
    public static void fetchLastPass(List<TestResult> results) {

        // An empty list returns before any fetch. Otherwise the first result supplies the batch,
        // branch and showcase used for the whole list, since all results are expected to come from
        // the same batch.
        if (results.size() == 0) return;

        TestResult first = results.get(0);
        log.info("Received "+results.size()+" results to fill in with last pass batches " +
            "for batch "+first.getBatchStartTime() +", branch "+first.getBranch() +", showcase "+first.getShowcase());

        try {
            DSRequest dsReq = new DSRequest("lastPassBatch", "fetch");
            Map criteria = new HashMap();
            criteria.put("branch", first.getBranch());
            criteria.put("showcase", first.getShowcaseAsKey());

            dsReq.setCriteria(criteria);
            DSResponse dsResp = dsReq.execute();
            List data = dsResp.getDataList();

            Map<String,TestResult> resultMap = TestRunner.processBatch(results);

            for (Object dataRow : data) {
                Map<String,?> row = (Map) dataRow;
                String testName = (String) row.get("testFile");
                // A null testNumber fails to unbox and throws, which ends the loop. Results
                // already filled in keep their values, and the error is only logged.
                int testNumber = (Integer) row.get("testNumber");
                // Each fetched row is matched to a result by testFile + "_" + testNumber. A row
                // with no result under that key is skipped.
                TestResult result = resultMap.get(testName + "_" + testNumber);
                if (result != null)
                    result.setLastPassBatchStartTime((Date)row.get(LAST_PASS_FIELD));
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers get results whose last-pass times
            // may be unset rather than an exception.
            log.error("unable to fetch last pass info for batch "+first.getBatchStartTime()+
                ", branch "+first.getBranch() +", showcase "+first.getShowcase(), e);
        }

    }

    /**
     * Records this batch's start time as each test's last pass or last fail. It adds rows for
     * tests that have none, and updates existing rows only when this batch is newer than every
     * recorded date for the branch and showcase.
     */
    public static void updateLastPass(List<TestResult> results) {

        if (results.size() == 0) return;

        TestResult first = results.get(0);
        log.info("Received "+results.size()+" results to process for 'update last "+
            "passing batch' operation for batch "+first.getBatchStartTime()+
            ", branch "+first.getBranch() +", showcase "+first.getShowcase());

        // Keys of tests that already have a row, built as testFile_testNumber and checked against
        // getTestKey() below, so the two key formats have to agree.
        HashSet bindings = new HashSet();
        // The latest lastPass or lastFail across all rows of this branch and showcase, not per
        // test.
        Date newest = null;

        // first, fetch all the pass/fail records for the specific showcase and branch.
        try {
            DSRequest dsReq = new DSRequest("lastPassBatch", "fetch");
            Map criteria = new HashMap();
            criteria.put("branch", first.getBranch());
            criteria.put("showcase", first.getShowcaseAsKey());
            dsReq.setCriteria(criteria);
            DSResponse dsResp = dsReq.execute();
            List data = dsResp.getDataList();

            for (Object dataRow : data) {
                Map<String,?> row = (Map) dataRow;
                String testFile = (String) row.get("testFile");
                int testNumber = (Integer) row.get("testNumber");
                // track the newest date seen so far (lastPass date).
                Date lastPass = (Date) row.get(LAST_PASS_FIELD);
                if (lastPass != null && (newest == null || newest.before(lastPass)))
                    newest = lastPass;
                // track the newest date seen so far (lastFail date).
                Date lastFail = (Date) row.get(LAST_FAIL_FIELD);
                if (lastFail != null && (newest == null || newest.before(lastFail)))
                    newest = lastFail;
                bindings.add(testFile + "_" + testNumber);
            }
        } catch (Exception e) {
            // If the fetch fails, the existing rows are unknown, so nothing is added or updated.
            log.error("unable to fetch pass/fail info for batch "+first.getBatchStartTime()+
                ", branch "+first.getBranch() +", showcase "+first.getShowcase(), e);
            return;
        }

        // second, prepare add DSRequest's for tests without a pass/fail record, and update DSRequest's
        // for existing records only if this batch is newer than every recorded lastPass or lastFail date.
        // Since we might be re-analyzing an old batch, we don't want to move the pointer back.
        List<DSRequest> batch = new ArrayList();
        // With no recorded dates, any batch counts as newer. Example: newest is 10:00 and this
        // batch started at 09:00, so after is false; existing rows are left alone and only adds
        // are queued. Equal times also give false.
        boolean after = (newest == null) ? true : first.getBatchStartTime().after(newest);

        for (int i=0 ; i<results.size() ; i++) {

            TestResult tr = results.get(i);

            // ignore things that didn't pass or fail.
            if (!(tr.isSuccess() || tr.isFailure())) continue;

            try {
                boolean hasBinding = bindings.contains(tr.getTestKey());

                if (!hasBinding) {
                    DSRequest dsReq = new DSRequest("lastPassBatch", "add");
                    Map rows = new HashMap();
                    rows.put("branch", tr.getBranch());
                    rows.put("testFile", tr.getTestFile());
                    rows.put("testNumber", tr.getTestNumber());
                    rows.put("showcase", tr.getShowcaseAsKey());
                    // Only the column for this outcome is set on the new row.
                    rows.put((tr.isSuccess()?LAST_PASS_FIELD:LAST_FAIL_FIELD), tr.getBatchStartTime());
                    dsReq.setValues(rows);
                    dsReq.forceInvalidateCache(true);
                    batch.add(dsReq);
                } else if (after) {
                    DSRequest dsReq = new DSRequest("lastPassBatch", "update");
                    Map criteria = new HashMap();
                    criteria.put("branch", tr.getBranch());
                    criteria.put("testFile", tr.getTestFile());
                    criteria.put("testNumber", tr.getTestNumber());
                    criteria.put("showcase", tr.getShowcaseAsKey());
                    dsReq.setCriteria(criteria);
                    // Only the field for this outcome changes, so a pass keeps the earlier
                    // lastFail, and a fail keeps the earlier lastPass.
                    dsReq.setFieldValue((tr.isSuccess()?LAST_PASS_FIELD:LAST_FAIL_FIELD), tr.getBatchStartTime());
                    dsReq.forceInvalidateCache(true);
                    batch.add(dsReq);
                }

            } catch (Exception e) {
                // A result whose request can't be built is logged and skipped, and the remaining
                // results are still committed.
                log.error("unable to build last pass/fail add/update DSRequest for test result "
                    +tr.getTestKey()+
                    ", batch "+tr.getBatchStartTime() +", showcase "+tr.getShowcase(), e);
            }
        }

        // short circuit if we don't have anything to commit.
        if (batch.size() == 0) return;

        log.info("about to commit "+batch.size()+" DSRequests to update last pass/fail "+
            "info for batch "+first.getBatchStartTime()+
            ", branch "+first.getBranch() +", showcase "+first.getShowcase());

        // and lastly, commit those updates/adds using the SQLDataSource.executeAsBatch() API.
        try {
            // All adds and updates go through one executeAsBatch call. A failure is logged, not
            // thrown.
            SQLDataSource.executeAsBatch(batch);
        } catch (Exception e) {
            log.error("unable to update last pass/fail info for batch "+first.getBatchStartTime()+
                ", branch "+first.getBranch() +", showcase "+first.getShowcase(), e);
        }
    }

    /**
     * The later date decides the result. Example: lastPass 10:00 and lastFail 09:00 give
     * "success". Equal dates, or both null, leave oldResult null, so nothing is added.
     */
    private static void addOldResult(Map<String,String> map, String key, boolean forceReport,
                                     Date lastPass, Date lastFail) {
        String oldResult = null;

        // the most recent of the pass and fail dates decides the old result.
        if (lastPass != null && (lastFail == null || lastPass.after(lastFail)))
            oldResult = "success";
        if (lastFail != null && (lastPass == null || lastFail.after(lastPass)))
            oldResult = "failure";

        addOldResult(map, key, forceReport, oldResult);
    }

    /**
     * The first value for a key wins and is never overwritten, and a null oldResult adds nothing.
     * With forceReport the outcome is still recorded, but as "unknown".
     */
    private static void addOldResult(Map<String,String> map, String key, boolean forceReport, String oldResult) {
        String binding = map.get(key);
        if (binding == null && oldResult != null) {
            // we've got a result; set it.  Report it as "unknown" when forced.
            if (forceReport)
               oldResult = "unknown";
            map.put(key, oldResult);
        }
    }

    /**
     * Builds a map from test key to "success", "failure" or "unknown", using batches that started
     * no later than the baseline batch. Batches are walked in the order getLastBatchesTime returns
     * them, and since entries are never overwritten, the first batch that mentions a test decides
     * its value.
     */
    public static Map<String,String> getLastTestResults(List<TestResult> baselineResults) {

        Map<String,String> map = new HashMap();
        if (baselineResults.size() == 0) return map;
        // Once set, this stays true, so every result taken from that batch onward is reported as
        // "unknown".
        boolean livePredecessorBatch = false;
        TestResult first = baselineResults.get(0);

        try {
            List<Date> batchTimes = TestResultDao.getLastBatchesTime(first.getShowcase(), first.getBranch());
            for (int i=0 ; i<batchTimes.size() ; i++) {
                Date currentBatchStartTime = batchTimes.get(i);

                // skip non-baseline batches.
                if (currentBatchStartTime.after(first.getBatchStartTime())) continue;

                // An analyzed batch means the lastPassBatch table already reflects it. Its rows
                // fill in the remaining keys, and the walk stops there whether or not the fetch
                // succeeds.
                if (BatchRunDao.isBatchAnalyzed(currentBatchStartTime)) {

                    // fetch values from pass/fail table as the last pass/fail data for this batch has been
                    // updated, so this cooked data will be the most accurate source going forward.
                    try {
                        DSRequest dsReq = new DSRequest("lastPassBatch", "fetch");
                        Map criteria = new HashMap();
                        criteria.put("branch", first.getBranch());
                        criteria.put("showcase", first.getShowcaseAsKey());
                        dsReq.setCriteria(criteria);
                        DSResponse dsResp = dsReq.execute();
                        List data = dsResp.getDataList();

                        for (Object dataRow : data) {
                            Map<String,?> row = (Map) dataRow;
                            String testFile = (String) row.get("testFile");
                            int testNumber = (Integer) row.get("testNumber");
                            Date lastPass = (Date) row.get(LAST_PASS_FIELD);
                            Date lastFail = (Date) row.get(LAST_FAIL_FIELD);
                            addOldResult(map, testFile + "_" + testNumber, livePredecessorBatch, lastPass, lastFail);
                        }

                    } catch (Exception e) {
                        log.error("can't add last pass/fail results from pass/fail table for batch "+currentBatchStartTime+
                            ", showcase "+first.getShowcase(), e);
                        return map;
                    }

                    // this is fully concluded; bail out, we're done.
                    return map;
                }

                // determine if the current batch is over; if not, later results are reported as unknown.
                if (!BatchRunDao.isShowcaseDone(currentBatchStartTime, first.getShowcase())) livePredecessorBatch = true;

                try {
                    // extract the test results for this batch and create the old hashmap so that we can replay them.
                    List<TestResult> oldResults = TestResultDao.getTestsForBatch(currentBatchStartTime, first.getShowcase(), first.getBranch());
                    for (TestResult oldResult : oldResults)
                        addOldResult(map, oldResult.getTestKey(), livePredecessorBatch, oldResult.getResult());
                } catch (Exception e) {
                    // A failure for one batch is logged and the walk moves on to the next batch.
                    log.error("can't add last pass/fail results from committed test results for batch "+currentBatchStartTime+
                        ", showcase "+first.getShowcase(), e);
                }
            }
        } catch (Exception e) {
            log.error("getLastTestResults(): unable to complete generation of the last test results", e);
        }

        return map;
    }
}
