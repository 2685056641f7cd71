package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JdbcUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListBinderDefault;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginWebSupport;

/**
 * Data list binder that lists the rows of the configured SQL ("sql" property) over the JDBC
 * connection of its "jdbc*" properties. The query is wrapped as a derived table named ALIAS, so the
 * list's filters and sorting refer to its columns as ALIAS.column (see getColumnName); the filter
 * values are bound, in order, to the placeholders.
 */
public class JdbcDataListBinder extends DataListBinderDefault implements PluginWebSupport {

    public static final String ALIAS = "temp";

    /** The query's columns, read once from its result metadata. */
    protected DataListColumn[] columns = null;

    public String getName() {
        return "JdbcDataListBinder";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "";
    }

    public String getLabel() {
        return "JDBC Binder";
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/datalist/jdbcDataListBinder.json", null, true, null);
    }

    public DataListColumn[] getColumns() {
        if (columns == null) {
            DataListFilterQueryObject filter = processFilterQueryObjects(new DataListFilterQueryObject[0]);
            try {
                String sql = getQuerySelect(getDatalist(), getProperties(), filter, null, null, null, null);
                columns = queryMetaData(createDataSource(), sql, filter.getValues());
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
                return new DataListColumn[0];
            }
        }
        return columns;
    }

    public String getPrimaryKeyColumnName() {
        return getPropertyString("primaryKey");
    }

    /** Rows as maps of column name to value; the rows before start are skipped, at most rows are read. */
    public DataListCollection getData(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects, String sort, Boolean desc, Integer start, Integer rows) {
        DataListCollection results = new DataListCollection();
        DataListFilterQueryObject filter = processFilterQueryObjects(filterQueryObjects);
        String sql = getQuerySelect(dataList, properties, filter, sort, desc, start, rows);
        int skip = (start != null && start > 0) ? start : 0;
        try (Connection con = createDataSource().getConnection();
                PreparedStatement pstmt = prepare(con, sql, filter.getValues())) {
            if (rows != null && rows > 0) {
                pstmt.setMaxRows(skip + rows);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int skipped = 0;
                while (skipped < skip && rs.next()) {
                    skipped++;
                }
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getString(i));
                    }
                    results.add(row);
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, sql);
        }
        return results;
    }

    public int getDataTotalRowCount(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects) {
        DataListFilterQueryObject filter = processFilterQueryObjects(filterQueryObjects);
        String sql = getQueryCount(dataList, properties, filter);
        try (Connection con = createDataSource().getConnection();
                PreparedStatement pstmt = prepare(con, sql, filter.getValues());
                ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, sql);
        }
        return 0;
    }

    /** The select over the "sql" property with the filter's condition and the sorting; paging is done by getData. */
    protected String getQuerySelect(DataList dataList, Map properties, DataListFilterQueryObject filterQueryObject, String sort, Boolean desc, Integer start, Integer rows) {
        String sql = "SELECT * FROM (" + getPropertyString("sql") + ") " + ALIAS + getWhere(filterQueryObject);
        if (sort != null && !sort.isEmpty()) {
            sql += " ORDER BY " + getColumnName(sort) + ((desc != null && desc) ? " DESC" : "");
        }
        return sql;
    }

    protected String getQueryCount(DataList dataList, Map properties, DataListFilterQueryObject filterQueryObject) {
        return "SELECT COUNT(*) FROM (" + getPropertyString("sql") + ") " + ALIAS + getWhere(filterQueryObject);
    }

    protected String getWhere(DataListFilterQueryObject filterQueryObject) {
        if (filterQueryObject != null && filterQueryObject.getQuery() != null && !filterQueryObject.getQuery().isEmpty()) {
            return " WHERE " + filterQueryObject.getQuery();
        }
        return "";
    }

    /** The expression of a list column in the filter and sort conditions. */
    public String getColumnName(String name) {
        return getName(name);
    }

    protected String getName(String name) {
        if (name != null && !name.isEmpty()) {
            name = ALIAS + "." + name;
        }
        return name;
    }

    protected DataSource createDataSource() throws Exception {
        return JdbcUtil.createDataSource(getProperties());
    }

    public String getDriver() {
        return getPropertyString("jdbcDriver");
    }

    /** The columns of the query's result, named and labelled by their column labels. */
    protected DataListColumn[] queryMetaData(DataSource ds, String sql) throws SQLException {
        return queryMetaData(ds, sql, null);
    }

    protected DataListColumn[] queryMetaData(DataSource ds, String sql, String[] values) throws SQLException {
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = prepare(con, sql, values)) {
            pstmt.setMaxRows(1);
            try (ResultSet rs = pstmt.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                DataListColumn[] cols = new DataListColumn[md.getColumnCount()];
                for (int i = 0; i < cols.length; i++) {
                    String name = md.getColumnLabel(i + 1);
                    cols[i] = new DataListColumn(name, name, true, true);
                }
                return cols;
            }
        }
    }

    /**
     * Binds the values, in order, to the statement's placeholders. Casts to the platform query layer's
     * types big_decimal and string (as the database wizard writes them) become DECIMAL and CHAR.
     */
    protected PreparedStatement prepare(Connection con, String sql, String[] values) throws SQLException {
        sql = sql.replaceAll("(?i)\\bas\\s+big_decimal\\s*\\)", "AS DECIMAL(65,10))").replaceAll("(?i)\\bas\\s+string\\s*\\)", "AS CHAR)");
        PreparedStatement pstmt = con.prepareStatement(sql);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                pstmt.setString(i + 1, values[i]);
            }
        }
        return pstmt;
    }

    /** No action of its own. */
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }
}
