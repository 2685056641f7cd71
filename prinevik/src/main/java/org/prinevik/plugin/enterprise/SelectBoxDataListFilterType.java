/*
 * Data list filter that renders a single or multiple select from a FreeMarker template and turns
 * the picked values into a SQL condition on the filtered column. getTemplate and getQueryObject
 * both read the picks through getPickedValues, so the selection shown and the condition applied
 * come from the same non-empty values. Each picked value becomes one group of four tests, matching
 * it as a whole cell or as one item of a semicolon list. The groups are or-ed together.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.model.DataListFilterTypeDefault;
import org.prinevik.plugin.base.PluginManager;

/**
 * Data list filter that offers the configured options (value and label) and keeps the rows whose
 * column holds any of the picked values, alone or among other values separated by semicolons.
 */
public class SelectBoxDataListFilterType extends DataListFilterTypeDefault {

    public String getName() {
        return "Select Box Filter";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "Filters a list by values picked from options.";
    }

    public String getLabel() {
        return "Select Box";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/selectBoxDataListFilterType.json", null, true, null);
    }

    public String getTemplate(DataList datalist, String name, String label) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", DataList.PARAMETER_FILTER_PREFIX + name);
        data.put("label", label);
        // Only the exact string "true" turns on multiple selection; an unset property gives a
        // single select.
        data.put("multiple", "true".equals(getPropertyString("multiple")));
        // Without configured options, the template gets an empty array rather than null.
        data.put("options", getProperty("options") != null ? getProperty("options") : new Object[0]);
        data.put("values", getPickedValues(datalist, name));
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), "/templates/selectBoxDataListFilterType.ftl", null);
    }

    public DataListFilterQueryObject getQueryObject(DataList datalist, String name) {
        List<String> picked = getPickedValues(datalist, name);
        // With nothing picked, null is returned, since an empty or-list would make no valid
        // condition.
        if (picked.isEmpty()) {
            return null;
        }
        String column = datalist.getBinder().getColumnName(name);
        List<String> queries = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (String v : picked) {
            // The four tests match the value as the whole cell, or as the first, a middle or the
            // last item. Example for "b": "b", "b;%", "%;b;%" and "%;b" match "b", "b;c", "a;b;c"
            // and "a;b", but not "ab" or "bc".
            queries.add("(" + column + " = ? or " + column + " like ? or " + column + " like ? or " + column + " like ?)");
            // The four parameters are added in the order of the four placeholders, so two picked
            // values give eight parameters for eight placeholders.
            values.addAll(Arrays.asList(v, v + ";%", "%;" + v + ";%", "%;" + v));
        }
        DataListFilterQueryObject queryObject = new DataListFilterQueryObject();
        // The operator is AND while the groups are joined with or, so a row needs to match only
        // one of the picked values.
        queryObject.setOperator("AND");
        queryObject.setQuery("(" + String.join(" or ", queries) + ")");
        queryObject.setValues(values.toArray(new String[0]));
        return queryObject;
    }

    /** The non-empty values submitted for the filter. */
    protected List<String> getPickedValues(DataList datalist, String name) {
        List<String> picked = new ArrayList<>();
        String[] values = getValues(datalist, name);
        if (values != null) {
            for (String v : values) {
                // Null and empty entries are dropped, so a submission holding only an empty entry
                // counts as nothing picked.
                if (v != null && !v.isEmpty()) {
                    picked.add(v);
                }
            }
        }
        return picked;
    }
}
