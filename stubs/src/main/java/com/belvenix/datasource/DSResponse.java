/*
 * Stand-in for the framework's data-source response (stubs/, not part of the harness): the rows a
 * request fetched, or the count it changed.
 */
package com.belvenix.datasource;

import java.util.List;
import java.util.Map;

public class DSResponse {

    private final List<Map<String,Object>> data;

    public DSResponse(List<Map<String,Object>> data) {
        this.data = data;
    }

    public List getDataList() {
        return data;
    }
}
