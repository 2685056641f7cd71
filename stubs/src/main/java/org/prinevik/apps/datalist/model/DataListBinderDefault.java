// Stand-in for the platform core's data list binder base: a plugin that gives a data list its columns and rows.
package org.prinevik.apps.datalist.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListBinderDefault extends ExtDefaultPlugin {

    private DataList datalist;

    public DataList getDatalist() {
        return datalist;
    }

    public void setDatalist(DataList datalist) {
        this.datalist = datalist;
    }

    public abstract DataListColumn[] getColumns();

    public abstract String getPrimaryKeyColumnName();

    public abstract DataListCollection getData(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects, String sort, Boolean desc, Integer start, Integer rows);

    public abstract int getDataTotalRowCount(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects);

    /** The binder's query expression for a column; the column name itself unless the binder maps it. */
    public String getColumnName(String name) {
        return name;
    }

    /**
     * One condition joining the conditions that have a query, each in parentheses, by the operator
     * of each after the first; its values are theirs in the same order. Empty when there are none.
     */
    protected DataListFilterQueryObject processFilterQueryObjects(DataListFilterQueryObject[] filterQueryObjects) {
        StringBuilder query = new StringBuilder();
        List<String> values = new ArrayList<>();
        if (filterQueryObjects != null) {
            for (DataListFilterQueryObject o : filterQueryObjects) {
                if (o == null || o.getQuery() == null || o.getQuery().isEmpty()) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append(" ").append(o.getOperator() != null && !o.getOperator().isEmpty() ? o.getOperator() : "AND").append(" ");
                }
                query.append("(").append(o.getQuery()).append(")");
                if (o.getValues() != null) {
                    values.addAll(Arrays.asList(o.getValues()));
                }
            }
        }
        DataListFilterQueryObject result = new DataListFilterQueryObject();
        result.setOperator("AND");
        result.setQuery(query.toString());
        result.setValues(values.toArray(new String[0]));
        return result;
    }

    /** The builder mode in which the plugin is offered; "" for every mode. */
    public String getDeveloperMode() {
        return "";
    }
}
