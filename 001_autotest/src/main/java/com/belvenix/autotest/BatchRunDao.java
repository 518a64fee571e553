package com.belvenix.autotest;

import com.belvenix.datasource.DSRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// reads the state of batch runs, in data source batchRun: a row per batch and showcase.
public class BatchRunDao extends ConfiguredBase {

    /** Whether any of the rows that match criteria has the flag set. */
    private static boolean anyRowHas(String flag, Map<String,Object> criteria) throws Exception {
        DSRequest dsReq = new DSRequest("batchRun", "fetch");
        dsReq.setCriteria(criteria);
        for (Object row : dsReq.execute().getDataList()) {
            if (Boolean.TRUE.equals(((Map) row).get(flag))) return true;
        }
        return false;
    }

    /** Whether the batch's results have been folded into the last pass/fail records. */
    public static boolean isBatchAnalyzed(Date batchStart) throws Exception {
        Map<String,Object> criteria = new HashMap<String,Object>();
        criteria.put("batchStartTime", batchStart);
        return anyRowHas("analyzed", criteria);
    }

    /** Whether the batch has finished running the tests of this showcase. */
    public static boolean isShowcaseDone(Date batchStart, String showcase) throws Exception {
        Map<String,Object> criteria = new HashMap<String,Object>();
        criteria.put("batchStartTime", batchStart);
        criteria.put("showcase", showcase);
        return anyRowHas("done", criteria);
    }
}
