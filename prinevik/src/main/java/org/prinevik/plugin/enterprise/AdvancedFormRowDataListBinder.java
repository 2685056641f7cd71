/*
 * Builds and runs grouped, joined and aggregated queries over a form's data table for a data list.
 * Configuration properties are parsed on first use into cached fields: joins, group-bys, select
 * fields with their aliases, aggregate markers, function columns and the column list. Once filled,
 * these caches are reused by later calls. getData and getDataTotalRowCount build where and having
 * criteria, then pass fields, aliases, joins, group-bys and parameters to the form data DAO.
 * getColumnName is the translator used throughout: it turns a data list column name into a query
 * expression, and that name may carry a table prefix, an aggregate marker or the function marker.
 */
package org.prinevik.plugin.enterprise;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.lib.FormRowDataListBinder;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListAction;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.lib.PasswordField;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormContainer;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.StringUtil;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Extends the standard form row binder with joins, grouping, aggregates and function columns, and
 * routes inbox requests through the same query path.
 */
public class AdvancedFormRowDataListBinder extends FormRowDataListBinder {

    /**
     * Marker prefixes put in front of a column name to request an aggregate, e.g.
     * "AFD_SUM_amount". getColumnName strips them back off. Each one starts with "AFD_", which is
     * how getGroupBys and getFields tell aggregate aliases apart from plain ones.
     */
    final protected String COUNT = "AFD_COUNT_";
    final protected String COUNT_DISTINCT = "AFD_COUNT_DISTINCT_";
    final protected String SUM = "AFD_SUM_";
    final protected String AVG = "AFD_AVG_";
    final protected String MIN = "AFD_MIN_";
    final protected String MAX = "AFD_MAX_";
    /**
     * Marks a function column; the text after the marker is an alias whose expression is stored in
     * functionColumns.
     */
    final protected String FUNC = "AFD_FUNC_";

    /**
     * Lazy caches, filled on first call of their getter and reused afterwards.
     */
    protected List<String> joinsTable = null;
    /**
     * groupBys holds query expressions and groupBysName holds the matching column names,
     * index-aligned; getPrimaryKeyColumnName, getColumns and getData read groupBysName only after
     * getGroupBys has filled it.
     */
    protected List<String> groupBys = null;
    protected List<String> groupBysName = null;
    /**
     * fields and aliases are index-aligned: fields[i] is the expression selected under the name
     * aliases[i], and getGroupBys relies on that pairing.
     */
    protected List<String> fields = null;
    protected List<String> aliases = null;
    /**
     * Strings of the form marker plus field, e.g. "AFD_COUNT_status", kept in configured order.
     */
    protected Set<String> aggregateFields = null;
    /**
     * Maps a function column alias to its expression text.
     */
    protected Map<String, String> functionColumns = null;

    /**
     * columns caches the available column list; columnNames holds just their names for quick
     * lookup.
     */
    protected DataListColumn[] columns = null;
    protected Set<String> columnNames = null;

    public String getClassName() {
        return getClass().getName();
    }

    public String getName() {
        return "Advanced Form Data Binder";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Retrieves data rows from a form table.";
    }

    public String getLabel() {
        return "Advanced Form Data Binder";
    }

    public String getPropertyOptions() {
        // Property editor definition is read from a bundled JSON resource with its message bundle.
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/advancedFormRowDataListBinder.json", null, true, "message/datalist/advancedFormRowDataListBinder");
    }

    /**
     * Grouped rows have no single record id, so the key must be a grouped column. A
     * customSelectionValue is used only if it is one of the group columns; otherwise the first
     * group column is used. getGroupBys is called first in the condition, so groupBysName is
     * filled before it is read.
     */
    public String getPrimaryKeyColumnName() {
        if (getGroupBys() != null && getGroupBys().length > 0) {
            if (!getPropertyString("customSelectionValue").isEmpty() && groupBysName.contains(getPropertyString("customSelectionValue"))) {
                return getPropertyString("customSelectionValue");
            }
            return groupBysName.get(0);
        } else {
            if (!getPropertyString("customSelectionValue").isEmpty()) {
                return getPropertyString("customSelectionValue");
            } else {
                return "id";
            }
        }
    }

    /**
     * Each aggregateField entry is a map with "field" and "function". Their concatenation matches
     * the marker-plus-name strings tested in addAggregateColumns, so a function value equal to a
     * marker, such as "AFD_SUM_", yields an aggregate column.
     */
    protected Set<String> getAggregateFields() {
        if (aggregateFields == null) {
            aggregateFields = new LinkedHashSet();
            Object[] aggregateFieldsProp = (Object[]) getProperty("aggregateField");
            if (aggregateFieldsProp != null && aggregateFieldsProp.length > 0) {
                for (Object item : aggregateFieldsProp) {
                    Map aMap = (Map) item;
                    String field = aMap.get("field").toString();
                    String function = aMap.get("function").toString();
                    aggregateFields.add(function + field);
                }
            }
        }
        return aggregateFields;
    }

    /**
     * Builds the alias-to-expression map from the functionColumns property. A repeated alias keeps
     * the last expression, and HashMap iteration gives function columns no fixed order.
     */
    protected Map<String, String> getFunctionColumns() {
        if (functionColumns == null) {
            functionColumns = new HashMap<>();
            Object[] functionColumnsProp = (Object[]) getProperty("functionColumns");
            if (functionColumnsProp != null && functionColumnsProp.length > 0) {
                for (Object item : functionColumnsProp) {
                    Map aMap = (Map) item;
                    String column_alias = aMap.get("alias").toString();
                    String function = aMap.get("function").toString();
                    functionColumns.put(column_alias, function);
                }
            }
        }
        return functionColumns;
    }

    /**
     * Builds the columns on offer in this order: each joined table's columns with a "table."
     * prefix, then the main form's columns, then function columns. System columns are inserted at
     * the front of the shared list, so the main form's system columns end up first of all.
     */
    public DataListColumn[] getColumns() {
        if (columns == null) {
            List<DataListColumn> columnsList = new ArrayList<>();

            // The instanceof test skips the block when the property is unset or holds something
            // other than an array.
            if (getProperty("joins") instanceof Object[]) {
                Object[] joins = (Object[]) getProperty("joins");
                if (joins != null && joins.length > 0) {
                    for (Object j : joins) {
                        Map joinMap = (Map) j;
                        String tableName = joinMap.get("tableName").toString();
                        // Joined tables are looked up by table name only, so their labels stay as
                        // raw column names.
                        getColumns(tableName, null, tableName, columnsList);
                    }
                }
            }

            // With a resolvable form, labels come from the form's elements; otherwise formDefId
            // itself is passed as the table name and raw column names are used.
            Form form = getSelectedForm();
            if (form != null) {
                FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
                String tableName = formDataDao.getFormTableName(form);
                getColumns(tableName, form, null, columnsList);

            } else {
                String tableName = getPropertyString("formDefId");
                getColumns(tableName, null, null, columnsList);
            }

            Map<String, String> funcCols = getFunctionColumns();
            if (funcCols != null && !funcCols.isEmpty()) {
                for (String item : funcCols.keySet()) {
                    // Function columns are named with the FUNC marker so getColumnName later
                    // expands them into their expression.
                    columnsList.add(new DataListColumn(FUNC + item, item, true));
                }
            }

            columns = columnsList.toArray(new DataListColumn[0]);
        }
        return columns;
    }

    protected void addAggregateColumns(String name, String label, Set<String> af, List<DataListColumn> columnsList) {
        if (af.contains(COUNT + name)) {
            columnsList.add(new DataListColumn(COUNT + name, label + " (COUNT)", true));
        }
        if (af.contains(COUNT_DISTINCT + name)) {
            columnsList.add(new DataListColumn(COUNT_DISTINCT + name, label + " (COUNT DISTINCT)", true));
        }
        if (af.contains(SUM + name)) {
            columnsList.add(new DataListColumn(SUM + name, label + " (SUM)", true));
        }
        if (af.contains(AVG + name)) {
            columnsList.add(new DataListColumn(AVG + name, label + " (AVG)", true));
        }
        if (af.contains(MIN + name)) {
            columnsList.add(new DataListColumn(MIN + name, label + " (MIN)", true));
        }
        if (af.contains(MAX + name)) {
            columnsList.add(new DataListColumn(MAX + name, label + " (MAX)", true));
        }
    }

    /**
     * Appends one table's columns to columnsList. prefix is the joined table name (becoming
     * "table.") or null for the main table. Grouping filters the plain columns, while aggregate
     * columns are added whenever configured.
     */
    protected void getColumns(String tableName, Form form, String prefix, List<DataListColumn> columnsList) {
        if (prefix == null) {
            prefix = "";
        } else {
            prefix = prefix + ".";
        }
        Set<String> af = getAggregateFields();

        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
        Collection<String> columnNames = formDataDao.getFormDefinitionColumnNames(tableName);
        // An empty FormData serves only as the lookup context for findElement.
        FormData formData = new FormData();
        for (String columnName : columnNames) {
            Element element = null;
            String id = columnName;
            String label = columnName;
            if (form != null) {
                element = FormUtil.findElement(columnName, form, formData, Boolean.TRUE);
            }
            // Containers and password fields keep the raw column name and label; other elements
            // supply their id and label.
            if (element != null && !(element instanceof FormContainer) && !(element instanceof PasswordField)) {
                id = element.getPropertyString("id");
                label = element.getPropertyString("label");
                // An element with an id but no label is labelled by its id.
                if (id != null && !id.isEmpty() && (label == null || label.isEmpty())) {
                    label = id;
                }
            }
            // Without grouping every column is listed; with grouping only the group-by columns
            // are, since other plain columns cannot appear in a grouped result.
            if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + id))) {
                columnsList.add(new DataListColumn(prefix + id, prefix + label, true));
            }
            addAggregateColumns(prefix + id, prefix + label, af, columnsList);
        }

        if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + "modifiedBy"))) {
            // System columns are inserted at index 0, each ahead of the last. The final order at
            // the front is id, dateCreated, dateModified, createdByName, modifiedByName,
            // createdBy, modifiedBy.
            columnsList.add(0, new DataListColumn(prefix + "modifiedBy", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.modifiedBy"), true));
        }
        addAggregateColumns(prefix + "modifiedBy", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.modifiedBy"), af, columnsList);

        if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + "createdBy"))) {
            columnsList.add(0, new DataListColumn(prefix + "createdBy", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.createdBy"), true));
        }
        addAggregateColumns(prefix + "createdBy", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.createdBy"), af, columnsList);

        if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + "modifiedByName"))) {
            columnsList.add(0, new DataListColumn(prefix + "modifiedByName", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.modifiedByName"), true));
        }
        addAggregateColumns(prefix + "modifiedByName", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.modifiedByName"), af, columnsList);

        if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + "createdByName"))) {
            columnsList.add(0, new DataListColumn(prefix + "createdByName", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.createdByName"), true));
        }
        addAggregateColumns(prefix + "createdByName", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.createdByName"), af, columnsList);

        if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + "dateModified"))) {
            columnsList.add(0, new DataListColumn(prefix + "dateModified", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.dateModified"), true));
        }
        addAggregateColumns(prefix + "dateModified", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.dateModified"), af, columnsList);

        if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + "dateCreated"))) {
            columnsList.add(0, new DataListColumn(prefix + "dateCreated", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.dateCreated"), true));
        }
        addAggregateColumns(prefix + "dateCreated", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.dateCreated"), af, columnsList);

        if (getGroupBys() == null || getGroupBys().length == 0 || (getGroupBys() != null && groupBysName.contains(prefix + "id"))) {
            columnsList.add(0, new DataListColumn(prefix + "id", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.id"), true));
        }
        addAggregateColumns(prefix + "id", prefix + ResourceBundleUtil.getMessage("datalist.formrowdatalistbinder.id"), af, columnsList);
    }

    /**
     * Name set derived from getColumns, used by getColumnName to recognise column tokens inside
     * function expressions.
     */
    public Set<String> getColumnNames() {
        if (columnNames == null) {
            DataListColumn[] cols = getColumns();
            columnNames = new HashSet<String>();
            if (cols != null && cols.length > 0) {
                for (int i = 0; i < cols.length; i++) {
                    columnNames.add(cols[i].getName());
                }
            }
        }
        return columnNames;
    }

    /**
     * Table names from the joins property, plus WORKFLOW_ASSIGNMENT for inbox lists. The inbox
     * check runs only when the cache is first built. An empty list returns null, so the DAO gets
     * no join array.
     */
    protected String[] getJoins() {
        if (joinsTable == null) {
            joinsTable = new ArrayList<>();
            Object[] joins = (Object[]) getProperty("joins");
            if (joins != null && joins.length > 0) {
                for (Object j : joins) {
                    Map joinMap = (Map) j;
                    String tableName = joinMap.get("tableName").toString();
                    joinsTable.add(tableName);
                }
            }

            if (isInbox()) {
                joinsTable.add("WORKFLOW_ASSIGNMENT");
            }
        }
        if (joinsTable.isEmpty()) {
            return null;
        }
        return joinsTable.toArray(new String[]{});
    }

    /**
     * Group-by expressions come from two sources. The first is the semicolon-separated groupBy
     * property, where function aliases are given the FUNC marker. The second applies when any
     * selected alias is an aggregate: every other selected field not yet grouped is added.
     * Example: groupBy "status" with selected aliases status, AFD_COUNT_id and T.name gives
     * e.customProperties.status, then T.customProperties.name.
     */
    protected String[] getGroupBys() {
        if (groupBys == null) {
            groupBys = new ArrayList<>();
            groupBysName = new ArrayList<>();
            String groupByProperty = getPropertyString("groupBy");
            if (!groupByProperty.isEmpty()) {
                String[] groupBysArr = groupByProperty.split(";");
                if (groupBysArr.length > 0) {
                    for (String c : groupBysArr) {
                        if (getFunctionColumns().containsKey(c)) {
                            c = FUNC + c;
                        }
                        // getColumnName(c) casts date columns to string here, while select fields
                        // use raw dates.
                        groupBys.add(getColumnName(c));
                        groupBysName.add(c);
                    }
                }
            }

            // getFields also fills aliases, which the loop below reads by index.
            String[] selectFields = getFields();
            if (selectFields != null) {
                boolean hasAggregate = false;
                List tempGroupBys = new ArrayList<>();
                List tempGroupBysName = new ArrayList<>();

                for (int i = 0; i < selectFields.length; i++) {
                    String alias = aliases.get(i);
                    String field = selectFields[i];

                    // Function columns share the "AFD_" start but are plain values, so they are
                    // grouped rather than treated as aggregates.
                    if (alias.startsWith("AFD_") && !alias.startsWith(FUNC)) {
                        hasAggregate = true;
                    } else if (!groupBys.contains(field)) {
                        tempGroupBys.add(field);
                        tempGroupBysName.add(alias);
                    }
                }
                // Extra group-bys are added only when an aggregate is present; without one, a
                // plain select needs no grouping.
                if (hasAggregate) {
                    groupBys.addAll(tempGroupBys);
                    groupBysName.addAll(tempGroupBysName);
                }
            }
        }
        // Null means no grouping to callers and to the DAO.
        if (groupBys.isEmpty()) {
            return null;
        }
        return groupBys.toArray(new String[]{});
    }

    /**
     * Builds the select list and aliases, skipping duplicate expressions. The order is: groupBy
     * property columns that are not function aliases, data list columns, then href columns of
     * column actions, list actions and row actions. Without grouping, the primary key follows.
     * With no data list, it falls back to configured aggregates or to all available columns.
     */
    protected String[] getFields() {
        if (fields == null) {
            fields = new ArrayList<>();
            aliases = new ArrayList<>();

            String groupByProperty = getPropertyString("groupBy");
            if (!groupByProperty.isEmpty()) {
                String[] groupBysArr = groupByProperty.split(";");
                if (groupBysArr.length > 0) {
                    for (String c : groupBysArr) {
                        if (!getFunctionColumns().containsKey(c)) {
                            fields.add(getColumnName(c, false));
                            aliases.add(c);
                        }
                    }
                }
            }

            if (getDatalist() != null && getDatalist().getColumns() != null && getDatalist().getColumns().length > 0) {
                Set<String> actionFields = new HashSet<>();
                for (DataListColumn c : getDatalist().getColumns()) {
                    String name = getColumnName(c.getName(), false);
                    // getColumnName returns "" for names that are neither form columns nor system
                    // properties, so such columns are left out of the select.
                    if (!fields.contains(name) && !name.isEmpty()) {
                        fields.add(name);
                        aliases.add(c.getName());
                    }
                    // Href columns are semicolon-separated names that action links need, so they
                    // are selected even when not displayed.
                    if (c.getAction() != null) {
                        String hcolumns = c.getAction().getHrefColumn();
                        if (hcolumns != null && !hcolumns.isEmpty()) {
                            actionFields.addAll(Arrays.asList(hcolumns.split(";")));
                        }
                    }
                }
                DataList dl = getDatalist();
                DataListAction[] acts = dl.getActions();
                if (acts != null) {
                    for (DataListAction item : acts) {
                        String hcolumns = item.getHrefColumn();
                        if (hcolumns != null && !hcolumns.isEmpty()) {
                            actionFields.addAll(Arrays.asList(hcolumns.split(";")));
                        }
                    }
                }
                DataListAction[] racts = dl.getRowActions();
                if (racts != null) {
                    for (DataListAction item : racts) {
                        String hcolumns = item.getHrefColumn();
                        if (hcolumns != null && !hcolumns.isEmpty()) {
                            actionFields.addAll(Arrays.asList(hcolumns.split(";")));
                        }
                    }
                }

                for (String f : actionFields) {
                    String name = getColumnName(f, false);
                    if (!fields.contains(name) && !name.isEmpty()) {
                        fields.add(name);
                        aliases.add(f);
                    }
                }

                // Without grouping, the primary key is added so actions can identify rows. It is
                // skipped when every alias is an aggregate, since a plain column next to only
                // aggregates would need a GROUP BY.
                if (groupByProperty.isEmpty()) {
                    String primary = getColumnName(getPrimaryKeyColumnName(), false);
                    if (!fields.contains(primary)) {
                        boolean onlyAggregateFields = true;
                        for (String f : aliases) {
                            if (!f.startsWith("AFD_")) {
                                onlyAggregateFields = false;
                                break;
                            }
                        }
                        if (!onlyAggregateFields) {
                            fields.add(primary);
                            aliases.add(getPrimaryKeyColumnName());
                        }
                    }
                }
            } else if (getDatalist() == null && !fields.isEmpty()) {
                Set<String> af = getAggregateFields();
                if (af != null && !af.isEmpty()) {
                    for (String f : af) {
                        String name = getColumnName(f, false);
                        if (!fields.contains(name)) {
                            fields.add(name);
                            aliases.add(f);
                        }
                    }
                }
            } else {
                // No data list and no group-by: every available column is selected.
                for (DataListColumn c : getColumns()) {
                    String name = getColumnName(c.getName(), false);
                    if (!fields.contains(name)) {
                        fields.add(name);
                        aliases.add(c.getName());
                    }
                }
            }
        }
        // Null signals an empty select list to callers.
        if (fields.isEmpty()) {
            return null;
        }
        return fields.toArray(new String[]{});
    }

    /**
     * aliases is filled only as a side effect of getFields, so that runs first when the cache is
     * empty.
     */
    protected String[] getAliases() {
        if (aliases == null) {
            getFields();
        }

        if (aliases.isEmpty()) {
            return null;
        }
        return aliases.toArray(new String[]{});
    }

    @Override
    public DataListCollection getData(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects, String sort, Boolean desc, Integer start, Integer rows) {
        // Called before each query, as getDataTotalRowCount also does.
        DataListService.alterOracleSession();

        DataListCollection resultList = new DataListCollection();
        String formDefId = getPropertyString("formDefId");
        // A null table name yields an empty collection without querying.
        String tableName = getTableName(formDefId);
        if (tableName != null) {
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
            DataListFilterQueryObject criteria = getCriteria(properties, filterQueryObjects);
            DataListFilterQueryObject havingCriteria = getHavingCriteria(properties, filterQueryObjects);

            // When grouping, a sort column that is neither grouped nor an aggregate is dropped,
            // because ordering by it would not be valid in a grouped query.
            if (getGroupBys() != null && getGroupBys().length > 0 && !groupBysName.contains(sort) && !getAggregateFields().contains(sort)) {
                sort = null;
            }
            // Sort uses getColumnName with dateAsString false, so dates sort as dates, not
            // strings; a null sort passes through as null. Having values go through
            // getHavingParams to become numbers where possible.
            List<Map<String, Object>> rowSet = formDataDao.findCustomQuery(formDefId, tableName, getFields(), getAliases(), getJoins(), criteria.getQuery(), criteria.getValues(), getGroupBys(), havingCriteria.getQuery(), getHavingParams(havingCriteria.getValues()), getColumnName(sort, false), desc, start, rows);
            resultList.addAll(rowSet);
        }

        return resultList;
    }

    @Override
    public int getDataTotalRowCount(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects) {
        DataListService.alterOracleSession();

        int count = 0;
        String formDefId = getPropertyString("formDefId");
        String tableName = getTableName(formDefId);
        if (tableName != null) {
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
            DataListFilterQueryObject criteria = getCriteria(properties, filterQueryObjects);
            DataListFilterQueryObject havingCriteria = getHavingCriteria(properties, filterQueryObjects);

            Long rowCount = formDataDao.countCustomQuery(formDefId, tableName, getJoins(), criteria.getQuery(), criteria.getValues(), getGroupBys(), havingCriteria.getQuery(), getHavingParams(havingCriteria.getValues()));
            count = rowCount.intValue();
        }

        return count;
    }

    /**
     * Variant used for filters, group-bys and join conditions, where date columns are cast to
     * string.
     */
    public String getColumnName(String name) {
        return getColumnName(name, true);
    }

    /**
     * Translates a column name into a query expression. Null or empty returns unchanged. Examples:
     * "status" as a form column gives "e.customProperties.status". "id" gives "e.id".
     * "AFD_COUNT_DISTINCT_status" gives "count(distinct e.customProperties.status)". "dateCreated"
     * gives "cast(e.dateCreated as string)" when dateAsString is true and "e.dateCreated" when
     * false. A name unknown to the form definition gives "".
     */
    public String getColumnName(String name, boolean dateAsString) {
        if (name != null && !name.isEmpty()) {
            // Function columns: the expression is split on parentheses, commas and whitespace.
            // Each token that is a known column name is replaced throughout by its own expression,
            // e.g. "sum(amount)" becomes "sum(e.customProperties.amount)".
            if (name.startsWith(FUNC)) {
                name = name.substring(FUNC.length());
                String function = getFunctionColumns().get(name);
                String[] tokens = function.split("(\\(|\\)|,|\\s)");
                for (String t : tokens) {
                    t = t.trim();
                    if (getColumnNames().contains(t)) {
                        function = function.replaceAll(StringUtil.escapeRegex(t), StringUtil.escapeRegex(getColumnName(t, false)));
                    }
                }
                return function;
            } else {
                String formDefId = getPropertyString("formDefId");
                String tableName = getTableName(formDefId);
                String aggregateStart = "";
                String aggregateEnd = "";

                // COUNT_DISTINCT must be tested before COUNT, since "AFD_COUNT_DISTINCT_x" also
                // contains "AFD_COUNT_".
                if (name.contains(COUNT_DISTINCT)) {
                    aggregateStart = "count(distinct ";
                    aggregateEnd = ")";
                    name = name.substring(COUNT_DISTINCT.length());
                } else if (name.contains(COUNT)) {
                    aggregateStart = "count(";
                    aggregateEnd = ")";
                    name = name.substring(COUNT.length());
                } else if (name.contains(SUM)) {
                    // Sum, average, minimum and maximum cast to big_decimal so values aggregate
                    // numerically rather than as text.
                    aggregateStart = "sum(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(SUM.length());
                } else if (name.contains(AVG)) {
                    aggregateStart = "avg(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(AVG.length());
                } else if (name.contains(MIN)) {
                    aggregateStart = "min(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(MIN.length());
                } else if (name.contains(MAX)) {
                    aggregateStart = "max(cast(";
                    aggregateEnd = " as big_decimal))";
                    name = name.substring(MAX.length());
                }

                // "e" is the main entity alias. A "T.amount" name switches both the alias and the
                // table checked below to T, e.g. "AFD_SUM_T.amount" gives
                // "sum(cast(T.customProperties.amount as big_decimal))".
                String prefix = "e";
                if (name != null && !name.isEmpty() && name.contains(".")) {
                    tableName = name.substring(0, name.indexOf("."));
                    prefix = tableName;
                    name = name.substring(name.indexOf(".") + 1);
                }

                // id, createdBy, createdByName, modifiedBy and modifiedByName are direct entity
                // properties and skip the form definition check.
                if (name != null && !name.isEmpty() && !"id".equals(name) && !"createdBy".equals(name) && !"createdByName".equals(name) && !"modifiedBy".equals(name) && !"modifiedByName".equals(name)) {
                    //check if column is part of the form definition
                    if (tableName != null) {
                        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
                        Collection<String> columnNames = formDataDao.getFormDefinitionColumnNames(tableName);
                        if (columnNames.contains(name)) {
                            name = "customProperties" + "." + name;
                        } else if (dateAsString && ("dateCreated".equals(name) || "dateModified".equals(name))) {
                            aggregateStart = "cast(";
                            aggregateEnd = " as string)";
                        } else if (dateAsString || (!"dateCreated".equals(name) && !"dateModified".equals(name))) {
                            return "";
                        }
                    }
                }

                return aggregateStart + prefix + "." + name + aggregateEnd;
            }
        }
        return name;
    }

    @Override
    protected DataListFilterQueryObject getCriteria(Map properties, DataListFilterQueryObject[] filterQueryObjects) {
        Collection<DataListFilterQueryObject> newFilterObjects = new ArrayList<>();
        Object[] filters = (Object[]) properties.get("filters");
        if (filters != null && filters.length > 0) {
            Collection<DataListFilterQueryObject> conditionObjects = new ArrayList<>();
            for (Object o : filters) {
                Map filterMap = (HashMap) o;
                DataListFilterQueryObject obj = new DataListFilterQueryObject();
                obj.setOperator(filterMap.get("join").toString());
                String field = filterMap.get("field").toString();
                // A filter on a function alias is given the FUNC marker so its expression is
                // filtered.
                if (getFunctionColumns().containsKey(field)) {
                    field = FUNC + field;
                }
                field = getColumnName(field);

                String operator = filterMap.get("operator").toString();
                String value = filterMap.get("value").toString();

                String query = "";
                String[] values = null;
                // Unary operators take no parameters.
                if ("IS TRUE".equals(operator) || "IS FALSE".equals(operator) || "IS NULL".equals(operator) || "IS NOT NULL".equals(operator)) {
                    query = field + " " + operator;
                    values = new String[]{};
                } else if ("IN".equals(operator) || "NOT IN".equals(operator)) {
                    List<String> queries = new ArrayList<>();
                    List<String> valuesList = new ArrayList<>();

                    values = value.split(";");
                    if (values.length > 0) {
                        for (String v : values) {
                            queries.add("(" + field + " = ? or " + field + " like ? or " + field + " like ? or " + field + " like ?)");

                            valuesList.add(v);
                            valuesList.add(v + ";%");
                            valuesList.add("%;" + v + ";%");
                            valuesList.add("%;" + v);
                        }

                        // NOT negates the whole or-group.
                        if ("NOT IN".equals(operator)) {
                            query += "NOT ";
                        }
                        query += "(" + StringUtils.join(queries, " or ") + ")";
                        values = valuesList.toArray(new String[]{});
                    }
                } else if ("=".equals(operator) || "<>".equals(operator)) {
                    // Equality and inequality are kept even for an empty value.
                    query = field + " " + operator + " ?";
                    values = new String[]{value};
                } else if (!value.isEmpty()) {
                    // Numeric comparisons cast both sides to big_decimal when the value parses as
                    // a number. "10" > "9" then holds, which a text comparison would not give.
                    if ((">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator)) && NumberUtils.isCreatable(value)) {
                        query = "cast(" + field + " AS big_decimal) " + operator + " cast(? AS big_decimal)";
                    } else {
                        query = field + " " + operator + " ?";
                    }
                    values = new String[]{value};
                }

                // Entries that produced no query add no condition.
                if (!query.isEmpty()) {
                    obj.setQuery(query);
                    obj.setValues(values);
                    conditionObjects.add(obj);
                }
            }
            DataListFilterQueryObject condition = processFilterQueryObjects(conditionObjects.toArray(new DataListFilterQueryObject[]{}));
            // The combined property filters are wrapped in parentheses and ANDed with the rest.
            if (condition != null && !condition.getQuery().isEmpty()) {
                condition.setOperator("AND");
                condition.setQuery("(" + condition.getQuery() + ")");

                newFilterObjects.add(condition);
            }
        }

        // Each join becomes joinFieldId = fieldId, and an empty fieldId defaults to the joined
        // table's id. Example: table T with joinFieldId "customerId" and no fieldId gives
        // "e.customProperties.customerId = T.id" when customerId is a form column.
        Object[] joins = (Object[]) getProperty("joins");
        if (joins != null && joins.length > 0) {
            Collection<DataListFilterQueryObject> conditionObjects = new ArrayList<>();
            for (Object j : joins) {
                Map joinMap = (Map) j;
                String tableName = joinMap.get("tableName").toString();
                String fieldId = joinMap.get("fieldId").toString();
                String joinFieldId = joinMap.get("joinFieldId").toString();
                if (fieldId == null || fieldId.isEmpty()) {
                    fieldId = tableName + ".id";
                }
                DataListFilterQueryObject obj = new DataListFilterQueryObject();
                obj.setOperator("AND");
                obj.setQuery(getColumnName(joinFieldId) + " = " + getColumnName(fieldId));
                obj.setValues(new String[]{});
                conditionObjects.add(obj);
            }
            DataListFilterQueryObject condition = processFilterQueryObjects(conditionObjects.toArray(new DataListFilterQueryObject[]{}));
            if (condition != null && !condition.getQuery().isEmpty()) {
                condition.setOperator("AND");
                condition.setQuery("(" + condition.getQuery() + ")");

                newFilterObjects.add(condition);
            }
        }

        // Filters containing count, sum, avg, min or max calls are left to getHavingCriteria,
        // since aggregates cannot appear in a where clause.
        if (filterQueryObjects != null && filterQueryObjects.length > 0) {
            for (DataListFilterQueryObject f : filterQueryObjects) {
                if (!f.getQuery().toLowerCase().contains("count(") && !f.getQuery().toLowerCase().contains("sum(") && !f.getQuery().toLowerCase().contains("avg(") && !f.getQuery().toLowerCase().contains("min(") && !f.getQuery().toLowerCase().contains("max(")) {
                    newFilterObjects.add(f);
                }
            }
        }

        return super.getCriteria(properties, newFilterObjects.toArray(new DataListFilterQueryObject[]{}));
    }

    /**
     * Builds the having clause, only when grouping. Each "having" property entry joins its
     * function marker to its field, and getColumnName turns that into an aggregate expression.
     * Function "AFD_SUM_" on "amount" gives "sum(cast(e.customProperties.amount as big_decimal))".
     * Incoming filters with aggregate calls are added too.
     */
    protected DataListFilterQueryObject getHavingCriteria(Map properties, DataListFilterQueryObject[] filterQueryObjects) {
        Collection<DataListFilterQueryObject> newFilterObjects = new ArrayList<>();

        if (getGroupBys() != null && getGroupBys().length > 0) {
            Object[] having = (Object[]) properties.get("having");
            if (having != null && having.length > 0) {
                for (Object o : having) {
                    Map filterMap = (HashMap) o;
                    DataListFilterQueryObject obj = new DataListFilterQueryObject();
                    obj.setOperator(filterMap.get("join").toString());
                    String function = filterMap.get("function").toString();
                    String field = getColumnName(function + filterMap.get("field").toString());
                    String operator = filterMap.get("operator").toString();
                    String value = filterMap.get("value").toString();

                    String query = "";
                    String[] values = null;
                    // IN and NOT IN use the same four-pattern matching per value as getCriteria.
                    if ("IN".equals(operator) || "NOT IN".equals(operator)) {
                        List<String> queries = new ArrayList<>();
                        List<String> valuesList = new ArrayList<>();

                        values = value.split(";");
                        if (values.length > 0) {
                            for (String v : values) {
                                queries.add("(" + field + " = ? or " + field + " like ? or " + field + " like ? or " + field + " like ?)");

                                valuesList.add(v);
                                valuesList.add(v + ";%");
                                valuesList.add("%;" + v + ";%");
                                valuesList.add("%;" + v);
                            }

                            if ("NOT IN".equals(operator)) {
                                query += "NOT ";
                            }
                            query += "(" + StringUtils.join(queries, " or ") + ")";
                            values = valuesList.toArray(new String[]{});
                        }
                    } else if ("=".equals(operator) || "<>".equals(operator)) {
                        query = field + " " + operator + " ?";
                        values = new String[]{value};
                    } else if (!value.isEmpty()) {
                        query = field + " " + operator + " ?";
                        values = new String[]{value};
                    }

                    if (!query.isEmpty()) {
                        obj.setQuery(query);
                        obj.setValues(values);
                        newFilterObjects.add(obj);
                    }
                }
            }
            // These are exactly the filters getCriteria excluded, so each incoming filter lands in
            // one clause.
            if (filterQueryObjects != null && filterQueryObjects.length > 0) {
                for (DataListFilterQueryObject f : filterQueryObjects) {
                    if (f.getQuery().toLowerCase().contains("count(") || f.getQuery().toLowerCase().contains("sum(") || f.getQuery().toLowerCase().contains("avg(") || f.getQuery().toLowerCase().contains("min(") || f.getQuery().toLowerCase().contains("max(")) {
                        newFilterObjects.add(f);
                    }
                }
            }
        }

        if (!newFilterObjects.isEmpty()) {
            DataListFilterQueryObject condition = processFilterQueryObjects(newFilterObjects.toArray(new DataListFilterQueryObject[]{}));
            if (condition != null && !condition.getQuery().isEmpty()) {
                condition.setOperator("AND");
                condition.setQuery("(" + condition.getQuery() + ")");
            }
            return condition;
        }

        // With nothing to add, an empty object is returned so callers can still read its query and
        // values.
        return new DataListFilterQueryObject();
    }

    /**
     * Converts having values to BigDecimal with the current locale's decimal symbols, so they
     * compare against big_decimal aggregates. Where the locale uses a comma separator, "1,5"
     * parses to 1.5. Null input gives an empty array.
     */
    protected Object[] getHavingParams(String[] params) {
        if (params != null) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(LocaleContextHolder.getLocale());
            DecimalFormat f = new DecimalFormat("#.#", symbols);
            f.setParseBigDecimal(true);
            Object[] dValues = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                try {
                    dValues[i] = (BigDecimal) f.parse(params[i]);
                } catch (Exception e) {
                    // a value that is not a number, such as an IN pattern, is bound as it is
                    dValues[i] = params[i];
                }
            }
            return dValues;
        }
        return new Object[0];
    }

    // Inbox data is retrieved the same way as regular data
    @Override
    public DataListCollection getInboxData(DataList datalist, Map properties, DataListFilterQueryObject[] filterQueryObjects, String sort, Boolean desc, Integer start, Integer rows) {
        // isInbox makes getJoins add WORKFLOW_ASSIGNMENT, so the inbox flag reaches the query
        // through the shared path.
        return getData(datalist, properties, filterQueryObjects, sort, desc, start, rows);
    }

    @Override
    public int getInboxDataTotalRowCount(DataList datalist, Map properties, DataListFilterQueryObject[] filterQueryObjects) {
        // The count uses the same path, so inbox totals match the inbox rows.
        return getDataTotalRowCount(datalist, properties, filterQueryObjects);
    }
}
