/*
 * Builds the option rows for a form field by querying one configured table: a SELECT DISTINCT of a
 * value column and a label column, plus optional grouping columns, joins, a free-text extra
 * condition and filter rules. loadAjaxOptions assembles the SQL text and a shared sqlValues list.
 * getFilter appends its clause and its parameters to that same list, and preparedStatement binds
 * the values by position. Placeholders and values must therefore be added in the same order. When
 * autoCaseHandle is set and the database reports itself as Oracle, table and column identifiers
 * are upper-cased. The class also exposes the table and value column for ERD entity lookup.
 */
package org.prinevik.plugin.enterprise;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormERDEntityRetriever;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormERD;
import org.prinevik.commons.util.LogUtil;

public class DatabaseWizardOptionsBinder extends JdbcOptionsBinder implements FormERDEntityRetriever {

    @Override
    public String getName() {
        return "DatabaseWizardOptionsBinder";
    }

    @Override
    public String getVersion() {
        return "8.0.0";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "Database Wizard";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/form/databaseWizardOptionsBinder.json", null, true, null);
    }

    @Override
    public FormRowSet loadAjaxOptions(String[] dependencyValues) {
        FormRowSet rows = new FormRowSet();
        rows.setMultiRow(true);

        // The empty option is added first, so it survives both the early return below and a failed
        // query.
        if ("true".equals(getPropertyString("addEmpty"))) {
            FormRow empty = new FormRow();
            empty.setProperty("label", getPropertyString("emptyLabel"));
            empty.setProperty("value", "");
            rows.add(empty);
        }

        // With ajax and a grouping column but no dependency values, no query runs. From here on,
        // ajax plus a grouping column guarantees at least one dependency value.
        if ((dependencyValues == null || dependencyValues.length == 0) && !getPropertyString("groupingColumn").isEmpty() && useAjax()) {
            return rows;
        }

        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = "";

        try {
            ds = createDataSource();
            con = ds.getConnection();

            boolean isOracleDB = checkIsOracleDB(ds, getPropertyString("autoCaseHandle"));
            String tableName = autoCaseHandle(getPropertyString("tableName"), isOracleDB);

            Collection<String> sqlValues = new ArrayList<String>();
            String where = "";
            // Columns get the main table as prefix unless they already contain a dot, so
            // valueColumn "id" on table "t" becomes "t.id".
            sql = "SELECT DISTINCT " + getPrefixColumnName(tableName, autoCaseHandle(getPropertyString("valueColumn"), isOracleDB)) + " AS optvalue, " + getPrefixColumnName(tableName, autoCaseHandle(getPropertyString("labelColumn"), isOracleDB)) + " AS optlabel ";
            if (!getPropertyString("groupingColumn").isEmpty()) {
                // Each semicolon-separated group i gets its own alias optgroup_i. With ajax it
                // also gets an "= ?" condition bound to dependencyValues[i]. Missing or empty
                // values bind "" instead of being skipped, which keeps placeholders and values
                // equal in number. Example: "a;b" with dependencies ["x"] gives t.a = 'x' AND t.b
                // = ''.
                if (getPropertyString("groupingColumn").contains(";")) {
                    String[] groups = getPropertyString("groupingColumn").split(";");
                    for (int i=0; i<groups.length; i++) {
                        String g = getPrefixColumnName(tableName, autoCaseHandle(groups[i], isOracleDB));
                        sql += ", " + g + " AS optgroup_" + i +" ";

                        if (useAjax()) {
                            if (!where.isEmpty()) {
                                where += " AND ";
                            }
                            where += " " + g + " = ?";
                            if (dependencyValues.length > i && !dependencyValues[i].isEmpty()) {
                                sqlValues.add(dependencyValues[i]);
                            } else {
                                sqlValues.add("");
                            }
                        }
                    }
                } else {
                    // A single grouping column matches any dependency value: one placeholder per
                    // value, so three values give "in (?, ?, ?)".
                    String g = getPrefixColumnName(tableName, autoCaseHandle(getPropertyString("groupingColumn"), isOracleDB));
                    sql += ", " + g + " AS optgroup ";

                    if (useAjax()) {
                        where += " " + g + " in (?";
                        if (dependencyValues.length > 1) {
                            for (int i = 1; i < dependencyValues.length; i++) {
                                where += ", ?";
                            }
                        }
                        where += ")";

                        sqlValues.addAll(Arrays.asList(dependencyValues));
                    }
                }

            }

            sql += " FROM " + tableName;

            // Each join map must supply type, tableName, column and joinColumnId. column is
            // prefixed with the join table and joinColumnId with the main table. Case handling
            // runs after prefixing, so the prefixes are upper-cased too on Oracle.
            if (getProperty("joins") instanceof Object[]) {
                Object[] joins = (Object[]) getProperty("joins");
                if (joins != null && joins.length > 0) {
                    for (Object j : joins) {
                        Map joinMap = (Map) j;

                        String type = joinMap.get("type").toString();
                        String joinTableName = autoCaseHandle(joinMap.get("tableName").toString(), isOracleDB);
                        String column = autoCaseHandle(getPrefixColumnName(joinTableName, joinMap.get("column").toString()), isOracleDB);
                        String joinColumnId = autoCaseHandle(getPrefixColumnName(tableName, joinMap.get("joinColumnId").toString()), isOracleDB);

                        sql += " " + type + " " + joinTableName + " ON " + column + " = " + joinColumnId;
                    }
                }
            }
            // extraCondition is appended verbatim and binds no values. It must therefore contain
            // no "?", or the positional binding would shift.
            if (!getPropertyString("extraCondition").isEmpty()) {
                if (!where.isEmpty()) {
                    where += " AND ";
                }
                where += getPropertyString("extraCondition");
            }

            Object[] filters = (Object[]) getProperty("filters");
            if (filters != null && filters.length > 0) {
                // Filter column names are upper-cased in place inside the property maps before
                // getFilter prefixes them.
                if (isOracleDB) {
                    for (Object f : filters) {
                        Map filterMap = (Map) f;
                        String field = filterMap.get("column").toString();
                        filterMap.put("column", autoCaseHandle(field, isOracleDB));
                    }
                }

                // getFilter appends its values after the grouping values, matching the position of
                // its clause at the end of WHERE.
                String filter = getFilter(tableName, filters, sqlValues);
                if (!filter.isEmpty()) {
                    if (!where.isEmpty()) {
                        where += " AND ";
                    }
                    where += "(" + filter + ")";
                }
            }
            if (!where.isEmpty()) {
                sql += " WHERE " + where;
            }

            pstmt = preparedStatement(con, sql, sqlValues);
            rs = pstmt.executeQuery();

            // Only a third result column is read as grouping. With several grouping columns, only
            // optgroup_0 reaches the row.
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnsNumber = rsmd.getColumnCount();
            while (rs.next()) {
                FormRow row = new FormRow();
                
                String value = rs.getString(1);
                String label = rs.getString(2);
                row.setProperty("value", (value != null)?value:"");
                row.setProperty("label", (label != null)?label:"");
                if (columnsNumber > 2) {
                    String grouping = rs.getString(3);
                    row.setProperty("grouping", (grouping != null)?grouping:"");
                }
                
                rows.add(row);
            }

        } catch (Exception e) {
            // The error is logged with the SQL text, and the rows collected so far are still
            // returned. Callers get a partial or empty set rather than an exception.
            LogUtil.error(getClassName(), e, sql);
        } finally {
            // Resources are closed in reverse order of opening. A failure while closing is only
            // logged.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
            }
        }
        return rows;
    }

    /**
     * Values are bound as objects in the collection's iteration order, starting at index 1.
     * Binding is skipped when the SQL has no "?" or no values were collected.
     */
    protected static PreparedStatement preparedStatement(Connection con, String sql, Collection<String> sqlValues) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement(sql);
        if (sql.contains("?") && !sqlValues.isEmpty()) {
            int i = 1;
            for (String value : sqlValues) {
                pstmt.setObject(i++, value);
            }
        }
        return pstmt;
    }

    /**
     * Each filter map supplies join, column, operator and value. The join word goes between
     * conditions, so the first condition that produces text has none before it.
     */
    protected static String getFilter(String tableName, Object[] filters, Collection<String> sqlValues) {
        String filter = "";
        if (filters != null && filters.length > 0) {
            for (Object o : filters) {
                Map filterMap = (HashMap) o;
                String filterBeforeJoin = filter;
                if (!filter.isEmpty()) {
                    filter += " " + filterMap.get("join").toString() + " ";
                }

                String field = getPrefixColumnName(tableName, filterMap.get("column").toString());
                String operator = filterMap.get("operator").toString();
                String value = filterMap.get("value").toString();

                // These unary operators take no value and add nothing to sqlValues.
                if ("IS TRUE".equals(operator) || "IS FALSE".equals(operator) || "IS NULL".equals(operator) || "IS NOT NULL".equals(operator)) {
                    filter += field + " " + operator;
                } else if ("IN".equals(operator) || "NOT IN".equals(operator)) {
                    List<String> queries = new ArrayList<String>();
                    List<String> valuesList = new ArrayList<String>();
                    String[] values = value.split(";");
                    if (values.length > 0) {
                        for (String v : values) {
                            queries.add("(" + field + " = ? or " + field + " like ? or " + field + " like ? or " + field + " like ?)");
                            valuesList.add(v);
                            valuesList.add(v + ";%");
                            valuesList.add("%;" + v + ";%");
                            valuesList.add("%;" + v);
                        }
                        if ("NOT IN".equals(operator)) {
                            filter += "NOT ";
                        }
                        filter += "(" + StringUtils.join(queries, " or ") + ")";
                        sqlValues.addAll(valuesList);
                    }
                } else if ("=".equals(operator) || "<>".equals(operator)) {
                    filter += field + " " + operator + " ?";
                    sqlValues.add(value);
                } else if (!value.isEmpty()) {
                    filter += field + " " + operator + " ?";
                    sqlValues.add(value);
                } else {
                    // no condition follows, so the join is dropped too
                    filter = filterBeforeJoin;
                }
            }
        }

        return filter;
    }

    /**
     * A name that already contains a dot is taken as already qualified and returned unchanged.
     */
    protected static String getPrefixColumnName(String tableName, String name) {
        if (!name.contains(".")) {
            name = tableName + "." + name;
        }
        return name;
    }
    
    public String getEntityTable() {
        return getPropertyString("tableName");
    }

    public String getForeignKey() {
        return getPropertyString("valueColumn");
    }

    /**
     * The entity is built by DatabaseWizardLoadBinder from this binder's properties.
     */
    public FormERD.Entity getEntity() {
        return DatabaseWizardLoadBinder.getEntity(this);
    }
    
    /**
     * Upper-casing applies only when Oracle was detected, and it leaves other values unchanged.
     */
    protected static String autoCaseHandle(String value, boolean isOracleDB) {
        if (isOracleDB) {
            value = value.toUpperCase();
        }
        return value;
    }
    
    /**
     * Returns true only when autoCaseHandle is non-empty, a data source exists and the product
     * name contains "oracle" in any case. It opens its own connection, and any failure counts as
     * not Oracle.
     */
    protected static boolean checkIsOracleDB(DataSource ds, String autoCaseHandle) {
        if (autoCaseHandle != null && !autoCaseHandle.isEmpty() && ds != null) {
            try (Connection con = ds.getConnection()) {
                String dbName = con.getMetaData().getDatabaseProductName();
                return dbName != null && dbName.toLowerCase().contains("oracle");       
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
