/*
 * Turns the value entered in the date filter into a SQL condition. getTemplate renders the input
 * with the current value. getQueryObject parses that value with parseDate and, when it is a valid
 * date, matches the column by its leading yyyy-MM-dd text. The date range filter also uses
 * parseDate.
 */
package org.prinevik.plugin.enterprise;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.model.DataListFilterTypeDefault;
import org.prinevik.plugin.base.PluginManager;

/**
 * Data list filter that keeps the rows whose column holds the picked date (yyyy-MM-dd), with or
 * without a time after it.
 */
public class DateDataListFilterType extends DataListFilterTypeDefault {

    public String getName() {
        return "Date Filter";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "Filters a list by a date.";
    }

    public String getLabel() {
        return "Date";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/dateDataListFilterType.json", null, true, null);
    }

    public String getTemplate(DataList datalist, String name, String label) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", DataList.PARAMETER_FILTER_PREFIX + name);
        data.put("label", label);
        // A missing value is passed to the template as an empty string, so the field shows blank
        // rather than null.
        data.put("value", getValue(datalist, name) != null ? getValue(datalist, name) : "");
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), "/templates/dateDataListFilterType.ftl", null);
    }

    public DataListFilterQueryObject getQueryObject(DataList datalist, String name) {
        LocalDate date = parseDate(getValue(datalist, name));
        // An empty or malformed value gives null, which adds no condition, so the list is shown
        // unfiltered instead of failing.
        if (date == null) {
            return null;
        }
        DataListFilterQueryObject queryObject = new DataListFilterQueryObject();
        queryObject.setOperator("AND");
        queryObject.setQuery(datalist.getBinder().getColumnName(name) + " like ?");
        // LocalDate prints as yyyy-MM-dd, so a picked day D gives the bound pattern "D%", which
        // matches both "D" and "D 14:30:00".
        queryObject.setValues(new String[]{date + "%"});
        return queryObject;
    }

    /** The value as a date; null when it is empty or not a yyyy-MM-dd date. */
    static LocalDate parseDate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // LocalDate.parse takes only the ISO form with two-digit month and day; text with a
            // single-digit month or a time part throws and yields null.
            return LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
