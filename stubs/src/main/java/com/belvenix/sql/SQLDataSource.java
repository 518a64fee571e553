/*
 * Stand-in for the framework's SQL data source (stubs/, not part of the harness): runs a request
 * as SQL, with its values as parameters, on the table named like the data source, in the database
 * the setting sql.defaultDatabase names. A null criterion matches NULL. Fetched dates come back as
 * java.util.Date.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLDataSource {

    private final String tableName;

    public SQLDataSource(String tableName) {
        this.tableName = tableName;
    }

    private static Connection getConnection() throws SQLException {
        return SQLConnectionManager.getConnection(Config.getGlobal().getString("sql.defaultDatabase"));
    }

    public DSResponse execute(DSRequest request) throws SQLException {
        try (Connection connection = getConnection()) {
            return execute(request, connection);
        }
    }

    /** Runs all the requests in one transaction. */
    public static void executeAsBatch(List<DSRequest> requests) throws SQLException {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (DSRequest request : requests) {
                    ((SQLDataSource) request.getDataSource()).execute(request, connection);
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        }
    }

    private DSResponse execute(DSRequest request, Connection connection) throws SQLException {
        List<Object> parameters = new ArrayList<Object>();
        String sql;
        switch (request.getOperationType()) {
        case "fetch":
            sql = "SELECT * FROM " + tableName + where(request.getCriteria(), parameters);
            break;
        case "add":
            List<String> marks = new ArrayList<String>();
            for (Object value : request.getValues().values()) {
                marks.add("?");
                parameters.add(value);
            }
            sql = "INSERT INTO " + tableName + " (" + String.join(", ", request.getValues().keySet())
                    + ") VALUES (" + String.join(", ", marks) + ")";
            break;
        case "update":
            List<String> sets = new ArrayList<String>();
            for (Object field : request.getValues().keySet()) {
                sets.add(field + " = ?");
                parameters.add(request.getValues().get(field));
            }
            sql = "UPDATE " + tableName + " SET " + String.join(", ", sets) + where(request.getCriteria(), parameters);
            break;
        default:
            throw new SQLException("Unsupported operation " + request.getOperationType());
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.size(); i++) {
                Object value = parameters.get(i);
                statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
            if (!statement.execute()) return new DSResponse(null);
            List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            try (ResultSet resultSet = statement.getResultSet()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String,Object> row = new HashMap<String,Object>();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        Object value = resultSet.getObject(column);
                        row.put(meta.getColumnLabel(column), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                    }
                    rows.add(row);
                }
            }
            return new DSResponse(rows);
        }
    }

    private static String where(Map criteria, List<Object> parameters) {
        List<String> terms = new ArrayList<String>();
        for (Object field : criteria.keySet()) {
            Object value = criteria.get(field);
            if (value == null) {
                terms.add(field + " IS NULL");
            } else {
                terms.add(field + " = ?");
                parameters.add(value);
            }
        }
        return terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms);
    }
}
