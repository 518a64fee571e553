/*
 * Stand-in for the framework's data-source request (stubs/, not part of the harness): an
 * operation (fetch, add, update) on the data source of that name, with its criteria and values.
 */
package com.belvenix.datasource;

import com.belvenix.sql.SQLDataSource;

import java.util.HashMap;
import java.util.Map;

public class DSRequest {

    private final String dataSourceName;
    private final String operationType;
    private Map criteria = new HashMap();
    private Map values = new HashMap();

    public DSRequest(String dataSourceName, String operationType) {
        this.dataSourceName = dataSourceName;
        this.operationType = operationType;
    }

    public String getOperationType() { return operationType; }

    public Map getCriteria() { return criteria; }
    public void setCriteria(Map criteria) { this.criteria = criteria; }

    public Map getValues() { return values; }
    public void setValues(Map values) { this.values = values; }

    public void setFieldValue(String fieldName, Object value) {
        values.put(fieldName, value);
    }

    /** This stand-in caches nothing, so every request reads the table. */
    public void forceInvalidateCache(boolean invalidate) {
    }

    public Object getDataSource() {
        return new SQLDataSource(dataSourceName);
    }

    public DSResponse execute() throws Exception {
        return ((SQLDataSource) getDataSource()).execute(this);
    }
}
