/*
 * Builds a SQL SELECT for a datalist from plugin properties (a base table, joins, group-by
 * columns, aggregate and function columns, filters and having conditions) and stores it in the
 * "sql" property that the inherited JDBC binder queries. getQuerySelect and getQueryCount call
 * setSql first. setSql builds a statement only while "sql" is empty and collects its bind values
 * in queryValues. The parent then produces its query, and addQueryValues puts the collected values
 * ahead of the filter object's own values. getSelectColumn and getPrefixColumnName turn stored
 * names carrying suffixes such as _SUM or _FUNC into SQL expressions and into table-qualified,
 * quoted aliases. An admin-only web service lists the tables and columns of a given connection,
 * and the autoCaseHandle setting passes names through DatabaseWizardOptionsBinder.autoCaseHandle
 * with the flag from checkIsOracleDB.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JdbcUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListAction;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.form.model.AutoCaseHandleCapable;
import org.prinevik.apps.form.model.FormERDEntityRetriever;
import org.prinevik.apps.form.service.FormERD;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves FormERD entity retrieval and auto case handling through the entity, foreign key and
 * autoCaseHandleEnabled methods near the end.
 */
public class DatabaseWizardDatalistBinder extends JdbcDataListBinder implements FormERDEntityRetriever, AutoCaseHandleCapable {
    /**
     * Suffixes appended to a column name to mark an aggregate: getSelectColumn strips one and
     * wraps the column, so "c_amount_SUM" becomes sum(cast(<table>.c_amount as big_decimal)), and
     * getColumns turns it into a label such as "c_amount (SUM)".
     */
    protected final String COUNT = "_COUNT";
    protected final String COUNT_DISTINCT = "_COUNT_DISTINCT";
    protected final String SUM = "_SUM";
    protected final String AVG = "_AVG";
    protected final String MIN = "_MIN";
    protected final String MAX = "_MAX";
    /**
     * Marks an alias whose SQL comes from the function text in getFunctionColumns rather than from
     * a table column.
     */
    protected final String FUNC = "_FUNC";
    /**
     * Bind values for the placeholders setSql writes into WHERE and HAVING, in the order those
     * placeholders appear; addQueryValues copies them into the filter object.
     */
    protected Collection<String> queryValues = new ArrayList<String>();
    /**
     * Alias to function text map read from the "functionColumns" property; null until
     * getFunctionColumns first builds it.
     */
    protected Map<String, String> functionColumns = null;
    /**
     * Column names cached by getColumnNames after its first call.
     */
    protected Set<String> columnNames = null;
    
    @Override
    public String getName() {
        return "DatabaseTableDatalistBinder";
    }

    @Override
    public String getVersion() {
        return "8.0.0";
    }

    @Override
    public String getDescription() {
        return "Retrieve list data from Database Table";
    }

    @Override
    public String getLabel() {
        return "Database Table";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/databaseWizardDatalistBinder.json", null, true, null);
    }
            
    @Override
    public DataListColumn[] getColumns() {
        // The result is cached in the inherited columns field, so the renaming and relabelling
        // below runs once per instance.
        if (columns == null) {
            columns = super.getColumns();
            
            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(getDataSource(),  getPropertyString("autoCaseHandle"));
            String tableName = DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"), isOracleDB);
            for (DataListColumn c : columns) {
                // Names are only passed through autoCaseHandle when the autoCaseHandle property is
                // set; the table prefix check below still uses the case-handled table name.
                if(!getPropertyString("autoCaseHandle").isEmpty()) {
                    c.setName(DatabaseWizardOptionsBinder.autoCaseHandle(c.getName(), isOracleDB));
                }
                // Columns of the base table lose everything up to the first dot in their label,
                // e.g. label "orders.c_region" becomes "c_region"; joined-table columns keep their
                // prefix.
                if (c.getName().startsWith(tableName + ".")) {
                    c.setLabel(c.getLabel().substring(c.getLabel().indexOf(".") + 1));
                }
                // Only the first occurrence of the suffix in the label is replaced, e.g. name and
                // label "c_amount_COUNT" give label "c_amount (COUNT)". Both strings are
                // regex-escaped because replaceFirst treats them as patterns.
                if (c.getName().endsWith(COUNT)) {
                    c.setLabel(c.getLabel().replaceFirst(StringUtil.escapeRegex(COUNT), StringUtil.escapeRegex(" (" + "COUNT" + ")")));
                } else if (c.getName().endsWith(COUNT_DISTINCT)) {
                    c.setLabel(c.getLabel().replaceFirst(StringUtil.escapeRegex(COUNT_DISTINCT), StringUtil.escapeRegex(" (" + "COUNT DISTINCT" + ")")));
                } else if (c.getName().endsWith(SUM)) {
                    c.setLabel(c.getLabel().replaceFirst(StringUtil.escapeRegex(SUM), StringUtil.escapeRegex(" (" + "SUM" + ")")));
                } else if (c.getName().endsWith(AVG)) {
                    c.setLabel(c.getLabel().replaceFirst(StringUtil.escapeRegex(AVG), StringUtil.escapeRegex(" (" + "AVG" + ")")));
                } else if (c.getName().endsWith(MIN)) {
                    c.setLabel(c.getLabel().replaceFirst(StringUtil.escapeRegex(MIN), StringUtil.escapeRegex(" (" + "MIN" + ")")));
                } else if (c.getName().endsWith(MAX)) {
                    c.setLabel(c.getLabel().replaceFirst(StringUtil.escapeRegex(MAX), StringUtil.escapeRegex(" (" + "MAX" + ")")));
                }
            }
        }
        return columns;
    }

    @Override
    protected String getQuerySelect(DataList dataList, Map properties, DataListFilterQueryObject filterQueryObject, String sort, Boolean desc, Integer start, Integer rows) {
        //set the sql whenever datalist is in different context if needed
        boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(getDataSource(),  getPropertyString("autoCaseHandle"));
        // Clearing "sql" makes setSql rebuild the statement. Here that happens only on Oracle when
        // there is no filter object, so the statement built then carries no filter or having
        // placeholders.
        if(isOracleDB && filterQueryObject == null) {
            setProperty("sql", "");
        }
        // Must run before the parent call, since the parent reads the "sql" property that setSql
        // fills in.
        setSql(filterQueryObject);
        //get sql from jdbc binder
        String sql = super.getQuerySelect(dataList, properties, filterQueryObject, sort, desc, start, rows);
        // addQueryValues reads and writes the filter object, so it is only called when one is
        // given.
        if(filterQueryObject != null) {
            addQueryValues(filterQueryObject);
        }
        return sql;
    }

    @Override
    protected String getQueryCount(DataList dataList, Map properties, DataListFilterQueryObject filterQueryObject) {
        //set the sql whenever datalist is in different context if needed
        boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(getDataSource(),  getPropertyString("autoCaseHandle"));
        // Unlike getQuerySelect, the count query clears and rebuilds "sql" on Oracle whether or
        // not a filter object is given.
        if(isOracleDB) {
            setProperty("sql", "");
        }
        setSql(filterQueryObject);
        //get sql from jdbc binder
        String sql = super.getQueryCount(dataList, properties, filterQueryObject);
        // Merges the bind values gathered by setSql into the filter object after the parent has
        // built the count query.
        addQueryValues(filterQueryObject);
        return sql;
    }
    
    /**
     * When queryValues is empty the filter values are left as they are. Otherwise the result is
     * queryValues followed by the filter's own values, e.g. queryValues [A, B] and filter values
     * [x] give [A, B, x].
     */
    protected void addQueryValues(DataListFilterQueryObject filterQueryObject) {
        if(!queryValues.isEmpty()) {
            //add filter query object bindings to make sure it is in right index
            Collection<String> newQueryValues = new ArrayList<String>();
            newQueryValues.addAll(queryValues);
            if(filterQueryObject.getValues() != null && filterQueryObject.getValues().length > 0) {
                newQueryValues.addAll(Arrays.asList(filterQueryObject.getValues()));
            }
            filterQueryObject.setValues(newQueryValues.toArray(new String[0]));
        }
    }

    protected void setSql(DataListFilterQueryObject filterQueryObject) {
        if(getPropertyString("sql").isEmpty()) {
            String select = "";
            String groupBy = "";
            Map<String, String> selectColumn = new HashMap<String, String>();
            
            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(getDataSource(),  getPropertyString("autoCaseHandle"));
            String groupByProperty = getPropertyString("groupBy");
            if(!groupByProperty.isEmpty()) {
                // groupBy is a ";"-separated list. With base table "orders" and a MySQL driver,
                // "c_region;c_year" gives GROUP BY "`orders.c_region`, `orders.c_year`", each
                // mapped to its select expression such as orders.c_region.
                String[] groupBysArr = groupByProperty.split(";");
                if(groupBysArr.length > 0) {
                    for(String c : groupBysArr) {
                        if(!groupBy.isEmpty()) {
                            groupBy += ", ";
                        }
                        if(!select.isEmpty()) {
                            select += ", ";
                        }
                        // A group-by entry that names a function alias is grouped on that
                        // function's expression, reached through the FUNC suffix.
                        if(getFunctionColumns().containsKey(c)) {
                            c += FUNC;
                        }
                        // The quoted alias is used both in GROUP BY and as the AS name in the
                        // select list, so the two stay the same.
                        String alias = getPrefixColumnName(c, true, isOracleDB);
                        String cName = getSelectColumn(c, isOracleDB);
                        groupBy += alias;
                        selectColumn.put(alias, cName);
                    }
                }
            }
            
            // When the datalist defines columns, only those columns and the columns named by
            // actions are selected. The aggregate, metadata and function column branch further
            // down is then skipped.
            boolean generateColumnsFromDatalist = false;
            //use column in datalist if need for group by will be fetched from below
            if(getDatalist() != null && getDatalist().getColumns() != null && getDatalist().getColumns().length > 0) {
                generateColumnsFromDatalist = true;
                Set<String> columnName = new HashSet<String>();
                for(DataListColumn c : getDatalist().getColumns()) {
                    columnName.add(c.getName());
                    // check if action uses any column
                    if(c.getAction() != null) {
                        // hrefColumn may list several columns separated by ";", and each of them
                        // must be selected so that the link can be built.
                        String hcolumns = c.getAction().getHrefColumn();
                        if(hcolumns != null && !hcolumns.isEmpty()) {
                            columnName.addAll(Arrays.asList(hcolumns.split(";")));
                        }
                    }
                }
                
                // check if actions use any column
                DataList dl = getDatalist();
                DataListAction[] acts = dl.getActions();
                if(acts != null) {
                    for(DataListAction a : acts) {
                        String hcolumns = a.getHrefColumn();
                        if(hcolumns != null && !hcolumns.isEmpty()) {
                            columnName.addAll(Arrays.asList(hcolumns.split(";")));
                        }
                    }
                }
                DataListAction[] racts = dl.getRowActions();
                if(racts != null) {
                    for(DataListAction a : racts) {
                        String hcolumns = a.getHrefColumn();
                        if(hcolumns != null && !hcolumns.isEmpty()) {
                            columnName.addAll(Arrays.asList(hcolumns.split(";")));
                        }
                    }
                }
                
                String primaryKeyColumn = getPropertyString("primaryKey");
                // The primary key is added only when there is no group-by, so a grouped query does
                // not get an extra ungrouped column.
                if(groupByProperty.isEmpty() && !columnName.contains(primaryKeyColumn)) {
                    columnName.add(primaryKeyColumn);
                }
                // columnName is a set and selectColumn is keyed by alias, so a column requested by
                // both a column and an action is selected once.
                for(String c : columnName) {
                    String alias = getPrefixColumnName(c, true, isOracleDB);
                    String cName = getSelectColumn(c, isOracleDB);
                    selectColumn.put(alias, cName);
                }
            }

            //init table name
            Set<String> tables = new HashSet<String>();
            // tables collects the base table and every joined table so that the metadata branch
            // below can read each one's columns.
            String from = "FROM " + DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"), isOracleDB);
            tables.add(DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"), isOracleDB));

            //set joins
            if(getProperty("joins") instanceof Object[]) {
                Object[] joins = (Object[]) getProperty("joins");
                if(joins != null && joins.length > 0) {
                    for(Object j : joins) {
                        Map joinMap = (Map) j;
                        String type = joinMap.get("type").toString();
                        String tableName = DatabaseWizardOptionsBinder.autoCaseHandle(joinMap.get("tableName").toString(), isOracleDB);
                        String column = getPrefixColumnName(joinMap.get("column").toString(), false, isOracleDB);
                        String joinColumnId = getPrefixColumnName(joinMap.get("joinColumnId").toString(), false, isOracleDB);
                        from += " " + type + " " + tableName + " ON " + column + " = " + joinColumnId;
                        
                        tables.add(tableName);
                    }
                } 
            }

            if(!generateColumnsFromDatalist) {
                if(!groupBy.isEmpty()) {
                    // Each aggregate's function text is appended straight to the column name, so
                    // only values equal to one of the suffix constants (e.g. "_SUM") produce an
                    // aggregate in getSelectColumn.
                    Object[] aggregateFieldsProp = (Object[]) getProperty("aggregateField");
                    if(aggregateFieldsProp != null && aggregateFieldsProp.length > 0) {
                        for(Object a : aggregateFieldsProp) {
                            Map aMap = (Map) a;
                            String field = DatabaseWizardOptionsBinder.autoCaseHandle(aMap.get("column").toString(), isOracleDB);
                            String function = aMap.get("function").toString();
                            field += function;
                            String alias = getPrefixColumnName(field, true, isOracleDB);
                            String cName = getSelectColumn(field, isOracleDB);
                            selectColumn.put(alias, cName);
                        }
                    }
                } else {
                    // Without a group-by, every column of every table is selected, read from the
                    // result metadata of SELECT * on each table. A failure is logged, and the
                    // select keeps only the columns gathered before it.
                    DataSource ds = null;
                    try {
                        ds = createDataSource();

                        // get columns for all tables
                        for(String t : tables) {
                            DataListColumn[] tableColumns = queryMetaData(ds, "SELECT * FROM " + t);
                            for(DataListColumn c : tableColumns) {
                                String field = DatabaseWizardOptionsBinder.autoCaseHandle(t + "." + c.getName(), isOracleDB);
                                String alias = getPrefixColumnName(field, true, isOracleDB);
                                String cName = getSelectColumn(field, isOracleDB);
                                selectColumn.put(alias, cName);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.error(getClassName(), e, "");
                    }
                }

                // add function columns to columns list
                // Function columns are selected in both cases, under their FUNC-suffixed alias.
                for(String c : getFunctionColumns().keySet()) {
                    // Names are case-handled before FUNC is added. getSelectColumn strips FUNC
                    // again to look the function up.
                    c = DatabaseWizardOptionsBinder.autoCaseHandle(c, isOracleDB);
                    c += FUNC;
                    String alias = getPrefixColumnName(c, true, isOracleDB);
                    String cName = getSelectColumn(c, isOracleDB);
                    selectColumn.put(alias, cName);
                }
            }
            
            // construct selected columns for SQL
            for(String a : selectColumn.keySet()) {
                if(!select.isEmpty()) {
                    select += ", ";
                }
                select += selectColumn.get(a) + " AS " + a;
            }

            //init where
            String where = "";
            // extraCondition is taken verbatim as the start of the WHERE clause; filters are ANDed
            // after it.
            if(!getPropertyString("extraCondition").isEmpty()) {
                 where = getPropertyString("extraCondition");
            }

            // custom Filter object for where
            Object[] filters = (Object[]) getProperty("filters");
            // Filters are only applied when a filter object is given. Each filter map supplies
            // join (the operator between conditions), column, operator and value.
            if(filterQueryObject != null && filters != null && filters.length > 0) {
                Collection<DataListFilterQueryObject> conditionObjects = new ArrayList<DataListFilterQueryObject>();
                for(Object o : filters) {
                    Map filterMap = (HashMap) o;
                    DataListFilterQueryObject obj = new DataListFilterQueryObject();
                    obj.setOperator(filterMap.get("join").toString());
                    String field = DatabaseWizardOptionsBinder.autoCaseHandle(filterMap.get("column").toString(), isOracleDB);
                    // A filter on a function alias compares against the function's expression,
                    // reached through the FUNC suffix.
                    if(getFunctionColumns().containsKey(field)) {
                        field += FUNC;
                    }
                    field = getSelectColumn(field, isOracleDB);
                    String operator = filterMap.get("operator").toString();
                    String value = filterMap.get("value").toString();

                    String query = "";
                    String[] values = null;
                    // These operators take no value, so the condition gets an empty value array
                    // and no placeholder.
                    if("IS TRUE".equals(operator) || "IS FALSE".equals(operator) || "IS NULL".equals(operator) || "IS NOT NULL".equals(operator)) {
                        query = field + " " + operator;
                        values = new String[0];
                    } else if("IN".equals(operator) || "NOT IN".equals(operator)) {
                        List<String> queries = new ArrayList<String>();
                        List<String> valuesList = new ArrayList<String>();
                        values = value.split(";");
                        // A value made only of ";" splits to an empty array, so the query stays
                        // empty and the filter is dropped.
                        if(values.length > 0) {
                            for(String v : values){
                                queries.add("(" + field + " = ? or " + field + " like ? or " + field + " like ? or " + field + " like ?)");
                                valuesList.add(v);
                                valuesList.add(v + ";%");
                                valuesList.add("%;" + v + ";%");
                                valuesList.add("%;" + v);
                            }
                            if("NOT IN".equals(operator)) {
                                query += "NOT ";
                            }
                            query += "(" + StringUtils.join(queries, " or ") + ")";
                            values = valuesList.toArray(new String[0]);
                        }
                    } else if("=".equals(operator) || "<>".equals(operator)) {
                        // = and <> are applied even when the value is empty, comparing against an
                        // empty string.
                        query = field + " " + operator + " ?";
                        values = new String[]{value};
                    } else {
                        // Any other operator, such as > or LIKE, is skipped when its value is
                        // empty.
                        if(!value.isEmpty()) {
                            query = field + " " + operator + " ?";
                            values = new String[]{value};
                        }
                    }

                    if(!query.isEmpty()) {

                        obj.setQuery(query);
                        obj.setValues(values);
                        conditionObjects.add(obj);

                    }
                }
                // The conditions are merged by the inherited processFilterQueryObjects. The
                // combined values go into queryValues right away, so WHERE values come before any
                // HAVING values, matching the placeholder order in the final SQL.
                DataListFilterQueryObject condition = processFilterQueryObjects(conditionObjects.toArray(new DataListFilterQueryObject[0]));
                if(condition != null && !condition.getQuery().isEmpty()) {
                    if(!where.isEmpty()) {
                        where += " AND ";
                    }
                    where += "(" + condition.getQuery() + ")";
                    queryValues.addAll(Arrays.asList(condition.getValues()));
                }
            }

            //init having
            String having = "";
            // HAVING is only built for grouped queries that have a filter object. Each entry's
            // column plus function suffix is resolved as an aggregate, e.g. "c_amount" + "_SUM".
            if(!groupBy.isEmpty()) {
                Object[] havingObjs = (Object[]) getProperty("having");
                if(filterQueryObject != null && havingObjs != null && havingObjs.length > 0) {
                    Collection<DataListFilterQueryObject> newFilterObjects = new ArrayList<DataListFilterQueryObject>();
                    for(Object o : havingObjs) {
                        Map filterMap = (HashMap) o;
                        DataListFilterQueryObject obj = new DataListFilterQueryObject();
                        obj.setOperator(filterMap.get("join").toString());
                        String function = filterMap.get("function").toString();
                        String field = getSelectColumn(filterMap.get("column").toString() + function, isOracleDB);
                        String operator = filterMap.get("operator").toString();
                        String value = filterMap.get("value").toString();

                        String query = "";
                        String[] values = null;
                        // Unlike the WHERE filters there is no unary-operator case here, so IS
                        // NULL and the like fall to the last branch and are dropped when their
                        // value is empty.
                        if("IN".equals(operator) || "NOT IN".equals(operator)) {
                            List<String> queries = new ArrayList<String>();
                            List<String> valuesList = new ArrayList<String>();
                            values = value.split(";");
                            if(values.length > 0) {
                                for(String v : values){
                                    queries.add("(" + field + " = ? or " + field + " like ? or " + field + " like ? or " + field + " like ?)");
                                    valuesList.add(v);
                                    valuesList.add(v + ";%");
                                    valuesList.add("%;" + v + ";%");
                                    valuesList.add("%;" + v);
                                }
                                if("NOT IN".equals(operator)) {
                                    query += "NOT ";
                                }
                                query += "(" + StringUtils.join(queries, " or ") + ")";
                                values = valuesList.toArray(new String[0]);
                            }
                        } else if("=".equals(operator) || "<>".equals(operator)) {
                            query = field + " " + operator + " ?";
                            values = new String[]{value};
                        } else {
                            if(!value.isEmpty()) {
                                query = field + " " + operator + " ?";
                                values = new String[]{value};
                            }
                        }

                        if(!query.isEmpty()) {

                            obj.setQuery(query);
                            obj.setValues(values);
                            newFilterObjects.add(obj);

                        }
                    }
                    if(!newFilterObjects.isEmpty()) {
                        DataListFilterQueryObject condition = processFilterQueryObjects(newFilterObjects.toArray(new DataListFilterQueryObject[0]));
                        if(condition != null && !condition.getQuery().isEmpty()) {
                            having = "(" + condition.getQuery() + ")";
                            queryValues.addAll(Arrays.asList(condition.getValues()));
                        }
                    }
                }
            }

            // Assembles SELECT, FROM with joins, then optional WHERE, GROUP BY and HAVING; HAVING
            // is only emitted together with GROUP BY.
            String sql = "SELECT " + select + " " + from;
            if(!where.isEmpty()) {
                sql += " WHERE " + where;
            }
            if(!groupBy.isEmpty()) {
                sql += " GROUP BY " + groupBy;

                if(!having.isEmpty()) {
                    sql += " HAVING " + having;
                }
            }
            LogUtil.debug(getClassName(), sql);
            setProperty("sql", sql);
        }
    }

    protected Map<String, String> getFunctionColumns() {
        // Built once per instance from the "functionColumns" property, each entry giving an alias
        // and its function text; a repeated alias keeps the last entry's function.
        if(functionColumns == null) {
            functionColumns = new HashMap<String, String>();
            Object[] functionColumnsProp = (Object[]) getProperty("functionColumns");
            if(functionColumnsProp != null && functionColumnsProp.length > 0) {
                for(Object a : functionColumnsProp) {
                    Map aMap = (Map) a;
                    String column_alias = aMap.get("alias").toString();
                    String function = aMap.get("function").toString();
                    functionColumns.put(column_alias, function);
                }
            }
        }
        return functionColumns;
    }

    /**
     * Returns the names of all columns of the base table and its joins, computed once and cached.
     */
    public Set<String> getColumnNames() {
        if (columnNames == null) {
            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(getDataSource(),  getPropertyString("autoCaseHandle"));
            String tableName = DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"), isOracleDB);
            String from = "FROM " + tableName;

            Set<String> tables = new HashSet<String>();
            tables.add(tableName);

            if(getProperty("joins") instanceof Object[]) {
                Object[] joins = (Object[]) getProperty("joins");
                if(joins != null && joins.length > 0) {
                    for(Object j : joins) {
                        Map joinMap = (Map) j;
                        String type = joinMap.get("type").toString();
                        String joinTableName = DatabaseWizardOptionsBinder.autoCaseHandle(joinMap.get("tableName").toString(), isOracleDB);
                        String column = getPrefixColumnName(joinMap.get("column").toString(), false, isOracleDB);
                        String joinColumnId = getPrefixColumnName(joinMap.get("joinColumnId").toString(), false, isOracleDB);
                        from += " " + type + " " + joinTableName + " ON " + column + " = " + joinColumnId;

                        tables.add(joinTableName);
                    }
                }
            }

            // A temporary SELECT * over the same FROM is put into "sql" so that getColumns can
            // read the columns, and it is cleared right after so that setSql builds the real
            // statement later. If columns is already cached, getColumns returns it without using
            // this query.
            String sql = "SELECT * " + from;
            setProperty("sql", sql);
            DataListColumn[] cols = getColumns();
            setProperty("sql", "");

            columnNames = new HashSet<String>();
            if(cols != null && cols.length > 0){
                for (int i = 0; i < cols.length; i++) {
                    columnNames.add(cols[i].getName());
                }
            }
        }
        return columnNames;
    }
    
    /**
     * Same as the two-argument form with the Oracle flag off.
     */
    public String getSelectColumn(String name) {
        return getSelectColumn(name, false);
    }
    
    /**
     * Converts a stored name into a SQL select expression. Empty or null names come back as they
     * are, after the autoCaseHandle call.
     */
    public String getSelectColumn(String name, boolean isOracleDB) {
        name = DatabaseWizardOptionsBinder.autoCaseHandle(name, isOracleDB);
        
        if(name == null || name.isEmpty()) {
            return name;
        } else {
            String tableName = DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"), isOracleDB);
            // The base table prefix is stripped so that suffix checks and function lookups work on
            // the bare name; getPrefixColumnName adds the prefix back.
            if(name.startsWith(tableName + ".")) {
                name = name.substring((tableName + ".").length());
            }
            if(name.endsWith(FUNC)){
                // The function text is looked up by the alias without FUNC.
                name = name.substring(0, name.length() - FUNC.length());
                String function = getFunctionColumns().get(name);
                //separate by ( , <space>
                String[] tokens = function.split("(?<=[(,\\s])|(?=[,\\s)])");
                StringBuilder resolvedFunction = new StringBuilder();
                boolean isFunctionStarted = false;
                for(String t : tokens) {
                    //when found c_ or id starts then replace it
                    //remove spaces when replaced, add all others back
                    t = t.trim();
                    // Only a standalone "(" token sets isFunctionStarted, and that adds one extra
                    // ")" at the end of the result.
                    if(t.equals("(") && !isFunctionStarted) {
                        resolvedFunction.append("(");
                        isFunctionStarted = true;
                    } else if(t.equals(",") || t.equals(")")) {
                        resolvedFunction.append(t);
                    } else if(t.isEmpty()) {
                        // Whitespace tokens trim to empty and are written back as a single space.
                        resolvedFunction.append(" ");
                    } else if(t.startsWith("c_") || t.equals("id")
                            || t.equals("dateCreated") || t.equals("dateModified")
                            || t.equals("createdBy") || t.equals("createdByName")
                            || t.equals("modifiedBy") || t.equals("modifiedByName")) {
                        // Names that start with c_ or are one of the listed fixed column names are
                        // qualified with a table, unless they already contain a table prefix.
                        if(t.contains(".")){
                            resolvedFunction.append(t);
                        } else{
                            // The recursive call resolves the bare name to an unquoted,
                            // table-qualified column; the dot check qualifies any result that
                            // still lacks a table.
                            String replacement = getSelectColumn(t, isOracleDB);
                            if(!replacement.contains(".")) {
                                replacement = getPrefixColumnName(replacement, false, isOracleDB);
                            }
                            resolvedFunction.append(replacement);
                        }
                    } else {
                        resolvedFunction.append(t);
                    }
                }
                if(isFunctionStarted) {
                    resolvedFunction.append(")");
                }
                return resolvedFunction.toString();
            } else {
                String aggregateStart = "";
                String aggregateEnd = "";
                // COUNT_DISTINCT and COUNT are separate suffixes, e.g. "c_id_COUNT_DISTINCT" gives
                // count(distinct orders.c_id). SUM, AVG, MIN and MAX cast to big_decimal, e.g.
                // "c_amount_AVG" gives avg(cast(orders.c_amount as big_decimal)).
                if(name.endsWith(COUNT_DISTINCT)){
                    aggregateStart = "count(distinct ";
                    aggregateEnd = ")";
                    name = name.substring(0, name.length() - COUNT_DISTINCT.length());
                } else if(name.endsWith(COUNT)) {
                    aggregateStart = "count(";
                    aggregateEnd = ")";
                    name = name.substring(0, name.length() - COUNT.length());
                } else if(name.endsWith(SUM)) {
                    aggregateStart = "sum(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(0, name.length() - SUM.length());
                } else if(name.endsWith(AVG)) {
                    aggregateStart = "avg(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(0, name.length() - AVG.length());
                } else if(name.endsWith(MIN)) {
                    aggregateStart = "min(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(0, name.length() - MIN.length());
                } else if(name.endsWith(MAX)) {
                    aggregateStart = "max(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(0, name.length() - MAX.length());
                }
                
                // A name from a joined table keeps its own prefix, e.g. "customer.c_name_COUNT"
                // gives count(customer.c_name).
                if(!name.contains(".")) {
                    name = getPrefixColumnName(name, false, isOracleDB);
                }
                                
                return aggregateStart + name + aggregateEnd;
            }
        }
    }
    
    /**
     * Shortcut for the quoted form with the Oracle flag off.
     */
    protected String getPrefixColumnName(String name) {
        return getPrefixColumnName(name, true);
    }
    
    protected String getPrefixColumnName(String name, boolean quote) {
        return getPrefixColumnName(name, quote, false);
    }
    
    /**
     * Unqualified names get the base table as prefix, and only those pass through autoCaseHandle.
     * With quote set, the whole dotted name is wrapped as one identifier, e.g. "`orders.c_region`"
     * for MySQL or MariaDB drivers and "\"orders.c_region\"" for any other driver.
     */
    protected String getPrefixColumnName(String name, boolean quote, boolean isOracleDB) {
        if(!name.contains(".")) {
            name = DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName") + "." + name, isOracleDB);
        }
        
        if(quote) {
            String driver = getDriver();
            if (driver.equals("com.mysql.cj.jdbc.Driver") || driver.equals("com.mysql.jdbc.Driver") || driver.equals("org.mariadb.jdbc.Driver")) {
                return "`" + name + "`";
            } else {
                return "\"" + name + "\"";
            }
        } else {
            return name;
        }
    }

    @Override
    public String getColumnName(String name) {
        // Columns whose names end in dateCreated or dateModified, compared without case, are
        // converted to text in the form the driver supports. Only the com.mysql.jdbc.Driver name
        // uses DATE_FORMAT; every driver not listed gets the generic cast.
        if (name.toLowerCase().endsWith("dateCreated".toLowerCase())
                || name.toLowerCase().endsWith("dateModified".toLowerCase())) {
            name = getName(name);
            String driver = getDriver();
            if (driver.equals("com.mysql.jdbc.Driver")) {
                name = "DATE_FORMAT(" + name + ", '%Y-%m-%d %T')";
            } else if (driver.startsWith("oracle.jdbc.") || driver.equals("org.postgresql.Driver")) {
                name = "TO_CHAR(" + name + ", 'YYYY-MM-DD HH24:MI:SS')";
            } else if (driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver") || driver.startsWith("net.sourceforge.jtds.jdbc")) {
                name = "CONVERT(NVARCHAR(MAX), " + name + ", 120)";
            } else {
                name = "cast(" + name + " as string)";
            }
        } else {
            name = getName(name);
        }
        return name;
    }

    @Override
    protected String getName(String name) {
        // The given name is swapped for the matching column name, compared without case, so that
        // the quoted identifier has the exact case of the select alias. It is then qualified with
        // the inherited ALIAS, e.g. ALIAS.`orders.c_region` on MySQL.
        if (name != null && !name.isEmpty()) {
            DataListColumn[] columns = getColumns();
            for (DataListColumn column : columns) {
                if (name.equalsIgnoreCase(column.getName())) {
                    name = column.getName();
                    break;
                }
            }

            String driver = getDriver();
            if (driver.equals("com.mysql.cj.jdbc.Driver") || driver.equals("com.mysql.jdbc.Driver")  || driver.equals("org.mariadb.jdbc.Driver")) {
                name = ALIAS + ".`" + name + "`";
            } else {
                name = ALIAS + ".\"" + name + "\"";
            }
        }
        return name;
    }
    
    /**
     * Adds the catalog's tables and views to jsonArray, sorted without case, with value and label
     * both set to the name. The entry matching selectedValue, compared without case, is marked
     * "selected".
     */
    protected void queryTables(DataSource ds, JSONArray jsonArray, String selectedValue) throws SQLException {
        Connection con = null;
        ResultSet rs = null;
        try {
            final List<String> tables = new ArrayList<String>();
            con = ds.getConnection();
            DatabaseMetaData md = con.getMetaData();
            rs = md.getTables(con.getCatalog(), null, "%", new String[]{"TABLE", "VIEW"});
            while (rs.next()) {
                // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
                tables.add(rs.getString(3));
            }
            Collections.sort(tables, new Comparator<String>() {

                public int compare(String o1, String o2) {
                    return o1.toLowerCase().compareTo(o2.toLowerCase());
                }
            });

            for (String t : tables) {
                Map<String, String> temp = new HashMap<String, String>();
                temp.put("value", t);
                temp.put("label", t);
                if(selectedValue != null && !selectedValue.isEmpty() && t.equalsIgnoreCase(selectedValue)) {
                    temp.put("selected", "true");
                }
                jsonArray.put(temp);
            }
        } finally {
            // The result set and the connection are closed separately, and errors while closing
            // are ignored, so a failure on one does not skip the other.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {}
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Lists the base table's columns without a prefix, then each ";"-separated extra table in
     * sorted order, with the table name as prefix.
     */
    protected void queryColumns(DataSource ds, JSONArray jsonArray, String tables, String selectedValue) throws SQLException {
        String table = getPropertyString("tableName");
        if(table != null && !table.isEmpty()) {
            populateColumns(jsonArray, "", queryMetaData(ds, "SELECT * FROM " + table), selectedValue);
        }
        if(tables != null && !tables.isEmpty()) {
            String[] tablesName = tables.split(";");
            Arrays.sort(tablesName);
            for(String t : tablesName) {
                populateColumns(jsonArray, t, queryMetaData(ds, "SELECT * FROM " + t), selectedValue);
            }
        }
    }
    
    protected void populateColumns(JSONArray jsonArray, String prefix, DataListColumn[] cols, String selectedValue) {
        if(cols != null && cols.length > 0) {
            // Arrays.asList is backed by cols, so sorting by label also reorders the caller's
            // array.
            final List<DataListColumn> columnList = Arrays.asList(cols);
            Collections.sort(columnList, new Comparator<DataListColumn>() {
                public int compare(DataListColumn o1, DataListColumn o2) {
                    return o1.getLabel().toLowerCase().compareTo(o2.getLabel().toLowerCase());
                }
            });
            if(!prefix.isEmpty()) {
                prefix += ".";
            }
            for(DataListColumn c : columnList) {
                Map data = new HashMap();
                data.put("value", prefix + c.getName());
                data.put("label", prefix + c.getName());
                // The selected match compares the prefixed name without case, e.g. selectedValue
                // "CUSTOMER.C_NAME" marks "customer.c_name".
                if(selectedValue != null && !selectedValue.isEmpty() && selectedValue.equalsIgnoreCase(prefix + c.getName())) {
                    data.put("selected", "true");
                }
                jsonArray.put(data);
            }
        }
    }
    
    @Override
    public String getPrimaryKeyColumnName() {
        boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(getDataSource(),  getPropertyString("autoCaseHandle"));
        String primaryKey = "";
        Map props = getProperties();
        if(props != null) {
            primaryKey = props.get("primaryKey").toString();
        }
        // Returns the unquoted, table-qualified key, e.g. "id" becomes "orders.id".
        return getPrefixColumnName(primaryKey, false, isOracleDB);
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only administrators may list tables and columns; anyone else gets 401.
        boolean isAdmin = WorkflowUtil.isCurrentUserInRole(WorkflowUtil.ROLE_ADMIN);
        if (!isAdmin) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        String action = request.getParameter("action");
        if ("getTables".equals(action) || "getColumns".equals(action)) {
            JSONArray jsonArray = new JSONArray();
            Map<String, String> empty = new HashMap<String, String>();
            empty.put("value", "");
            empty.put("label", "");
            // The list always starts with an empty option, and on any failure only the entries
            // added so far are returned.
            jsonArray.put(empty);

            DataSource ds = null;
            try {
                String value = "";
                AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                String jdbcDatasource = SecurityUtil.validateStringInput(request.getParameter("jdbcDatasource"));
                String jdbcDriver = AppUtil.processHashVariable(request.getParameter("jdbcDriver"), null, null, null, appDef);
                String jdbcUrl = AppUtil.processHashVariable(request.getParameter("jdbcUrl"), null, null, null, appDef);
                String jdbcUser = AppUtil.processHashVariable(request.getParameter("jdbcUser"), null, null, null, appDef);
                // The password is decrypted before hash variables are processed, and any "%%%%"
                // sequence is then removed from it.
                String jdbcPassword = AppUtil.processHashVariable(SecurityUtil.decrypt(request.getParameter("jdbcPassword")), null, null, null, appDef);
                String autoCaseHandle = AppUtil.processHashVariable(SecurityUtil.decrypt(request.getParameter("autoCaseHandle")), null, null, null, appDef);
                jdbcPassword = jdbcPassword.replaceAll("%%%%", "");

                // The value to mark as selected is only read when the autoCaseHandle parameter is
                // non-empty; otherwise no entry is marked.
                if(autoCaseHandle != null && !autoCaseHandle.isEmpty()) {
                    value = AppUtil.processHashVariable(SecurityUtil.decrypt(request.getParameter("fieldValue")), null, null, null, appDef);
                }

                // The connection settings are stored on this binder instance because
                // createDataSource builds the connection from these properties.
                setProperty("jdbcDatasource", jdbcDatasource);
                setProperty("jdbcDriver", jdbcDriver);
                setProperty("jdbcUrl", jdbcUrl);
                setProperty("jdbcUser", jdbcUser);
                setProperty("jdbcPassword", jdbcPassword);

                // A connection is opened only for the "default" datasource or when both driver and
                // URL are given; otherwise just the empty option is written.
                if("default".equals(jdbcDatasource) || (!jdbcDriver.isEmpty() && !jdbcUrl.isEmpty())) {
                    ds = createDataSource();

                    if ("getTables".equals(action)) {
                        queryTables(ds, jsonArray, value);
                    } else {
                        String tableName = SecurityUtil.validateStringInput(request.getParameter("tableName"));
                        // Stored so that queryColumns can list the base table's columns from the
                        // "tableName" property.
                        setProperty("tableName", tableName);
                        // Extra table names must match the pattern of letters, digits, _, -, ., #,
                        // : and ";".
                        String tables = SecurityUtil.validateInput(request.getParameter("tables"), "^[0-9a-zA-Z_\\-\\.\\#\\:;]+$");
                        queryColumns(ds, jsonArray, tables, value);
                    }
                }
            } catch (Exception ex) {
                LogUtil.error(getClass().getName(), ex, "Get options Error!");
            }

            try {
                jsonArray.write(response.getWriter());
            } catch (JSONException e) {
                LogUtil.error(getClass().getName(), e, "");
            }
        } else {
            // Any other action is handled by the parent binder.
            super.webService(request, response);
        }
    }

    /**
     * The base table and primary key are reported as the entity table and foreign key for FormERD.
     */
    public String getEntityTable() {
        return getPropertyString("tableName");
    }

    public String getForeignKey() {
        return getPropertyString("primaryKey");
    }

    public FormERD.Entity getEntity() {
        return DatabaseWizardLoadBinder.getEntity(this);
    }

    /**
     * Returns the datalist JSON as a string, with every column name upper-cased in place when the
     * binder's properties point to a database that checkIsOracleDB reports as Oracle. A null input
     * gives "". A missing binder or properties object, or a SQLException, leaves the JSON
     * unchanged.
     */
    public String autoCaseHandleEnabled(JSONObject obj) {
        if(obj == null) {
            return "";
        }

        JSONObject binder = obj.optJSONObject("binder");
        if(binder == null) {
            return obj.toString();
        }

        JSONObject props = binder.optJSONObject("properties");
        if(props == null) {
            return obj.toString();
        }

        try {
            Map<String, Object> pluginProps = props.toMap();

            DataSource ds = JdbcUtil.createDataSource(pluginProps);

            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(ds,  props.optString("autoCaseHandle"));
            
            if(isOracleDB) {
                JSONArray columns = obj.optJSONArray("columns");
                if(columns != null) {
                    for(int i = 0; i < columns.length(); i++) {
                        JSONObject col = columns.optJSONObject(i);
                        if(col != null) {
                            String name = col.optString("name");
                            if(name != null && !name.isEmpty()) {
                                col.put("name", name.toUpperCase());
                            }
                        }
                    }
                    return obj.toString();
                }
            }
        } catch(SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Failed to handle autoCaseHandle for Oracle DB");
        }

        return obj.toString();
    }

    protected DataSource getDataSource() {
        // A data source is only created when autoCaseHandle is set; otherwise, or when creation
        // fails, null is passed to checkIsOracleDB.
        String autoCaseHandle = getPropertyString("autoCaseHandle");
        if (autoCaseHandle != null && !autoCaseHandle.isEmpty()) {
            try {
                return createDataSource();
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
