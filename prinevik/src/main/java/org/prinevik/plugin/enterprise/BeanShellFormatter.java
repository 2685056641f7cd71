/*
 * Formats a datalist cell by running the BeanShell script from the script property with the
 * datalist, column, row and cell value bound by name; the other methods describe the plugin and
 * its property options to the platform.
 */
package org.prinevik.plugin.enterprise;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListColumnFormatDefault;

public class BeanShellFormatter extends DataListColumnFormatDefault {

    public String getName() {
        return "BeanShell Formatter";
    }

    public String getVersion() {
        return "6.0.0";
    }

    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.BeanShellFormatter.pluginDesc", getClassName(), null);
    }

    public String getLabel() {
        return AppPluginUtil.getMessage("org.prinevik.BeanShellFormatter.pluginLabel", getClassName(), null);
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/datalist/beanshellFormatter.json", null, true, null);
    }

    /**
     * Formats the column value by running the configured BeanShell script
     */
    public String format(DataList dataList, DataListColumn column, Object row, Object value) {
        String script = getPropertyString("script");

        Map properties = new HashMap();
        properties.put("datalist", dataList);
        properties.put("column", column);
        properties.put("row", row);
        // The value is bound as its string form, or an empty string when null, so scripts never
        // receive a null value.
        properties.put("value", (value != null ? value.toString() : ""));

        // The script result is cast to String: a null result is returned as null, and any other
        // non-String result throws ClassCastException.
        return (String) executeScript(script, properties);
    }

    /**
     * Overridable hook through which format runs the script, delegating to AppPluginUtil with the
     * bindings map as given.
     */
    protected Object executeScript(String script, Map properties) {
        return AppPluginUtil.executeScript(script, properties);
    }

    public String getDeveloperMode() {
        return "advanced";
    }
}
