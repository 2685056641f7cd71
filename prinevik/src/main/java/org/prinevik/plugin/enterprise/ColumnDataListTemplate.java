/*
 * List template plugin that renders a datalist through /templates/columnDataListTemplate.ftl, with
 * its property form read from columnDataListTemplate.json.
 */
package org.prinevik.plugin.enterprise;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataListTemplate;

public class ColumnDataListTemplate extends DataListTemplate {

    public String getName() {
        return "ColumnDataListTemplate";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "";
    }

    public String getLabel() {
        return "List - Column Data";
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/columnDataListTemplate.json", null, true, null);
    }

    public String getTemplate() {
        // Defaults "actionsStyle" to an empty string when it is unset, so the template always
        // receives that property; an existing value, even an empty one, is kept.
        if (!getProperties().containsKey("actionsStyle")) {
            setProperty("actionsStyle", "");
        }

        return getTemplate(null, "/templates/columnDataListTemplate.ftl", null);
    }
}
