/*
 * Builds a range condition from two request values, the filter name suffixed _from and _to, each
 * parsed by DateDataListFilterType.parseDate. getTemplate hands both back to the template so the
 * inputs keep their values. getQueryObject adds a lower bound for a from date and an upper bound
 * for a to date, and joins whichever exist with "and".
 */
package org.prinevik.plugin.enterprise;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.model.DataListFilterTypeDefault;
import org.prinevik.plugin.base.PluginManager;

/**
 * Data list filter that keeps the rows whose column holds a date (yyyy-MM-dd, with or without a time
 * after it) from the first picked date to the second, both days included. Either date may be left
 * empty.
 */
public class DateRangeDataListFilterType extends DataListFilterTypeDefault {

    public String getName() {
        return "Date Range Filter";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "Filters a list between two dates.";
    }

    public String getLabel() {
        return "Date Range";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/dateRangeDataListFilterType.json", null, true, null);
    }

    public String getTemplate(DataList datalist, String name, String label) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", DataList.PARAMETER_FILTER_PREFIX + name);
        data.put("label", label);
        // Each end is a separate parameter under the filter's name; a missing one shows as blank.
        data.put("from", getValue(datalist, name + "_from") != null ? getValue(datalist, name + "_from") : "");
        data.put("to", getValue(datalist, name + "_to") != null ? getValue(datalist, name + "_to") : "");
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), "/templates/dateRangeDataListFilterType.ftl", null);
    }

    public DataListFilterQueryObject getQueryObject(DataList datalist, String name) {
        // A malformed date is treated like an empty one, so only the other end bounds the range.
        LocalDate from = DateDataListFilterType.parseDate(getValue(datalist, name + "_from"));
        LocalDate to = DateDataListFilterType.parseDate(getValue(datalist, name + "_to"));
        String column = datalist.getBinder().getColumnName(name);
        List<String> conditions = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (from != null) {
            // The lower bound is inclusive and bound as yyyy-MM-dd text; as text, "D 08:00" sorts
            // after "D", so rows of the first day that carry a time are kept.
            conditions.add(column + " >= ?");
            values.add(from.toString());
        }
        if (to != null) {
            // before the next day, so that a value with a time on the last day is kept
            conditions.add(column + " < ?");
            // plusDays rolls over month and year ends, so the last day of a month gives the first
            // day of the next as the bound.
            values.add(to.plusDays(1).toString());
        }
        // With neither end usable, no condition is returned and the list stays unfiltered.
        if (conditions.isEmpty()) {
            return null;
        }
        DataListFilterQueryObject queryObject = new DataListFilterQueryObject();
        queryObject.setOperator("AND");
        // Both conditions share one pair of parentheses, for example (col >= ? and col < ?), and
        // the values follow in the same order as the placeholders.
        queryObject.setQuery("(" + String.join(" and ", conditions) + ")");
        queryObject.setValues(values.toArray(new String[0]));
        return queryObject;
    }
}
