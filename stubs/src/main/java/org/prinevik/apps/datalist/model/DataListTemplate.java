// Stand-in for the platform core's data list template: a plugin that lays out a data list through its
// FreeMarker template.
package org.prinevik.apps.datalist.model;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginManager;

public abstract class DataListTemplate extends ExtDefaultPlugin {

    private DataList datalist;

    public void setDatalist(DataList datalist) {
        this.datalist = datalist;
    }

    /** The data list laid out by this template. */
    public abstract String getTemplate();

    /**
     * Renders the template at templatePath with the data list (dataList), its columns and rows, this
     * plugin (element) and the extra data.
     */
    public String getTemplate(Map data, String templatePath, String translationPath) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("element", this);
        model.put("dataList", datalist);
        model.put("columns", datalist.getColumns());
        model.put("rows", datalist.getRows());
        if (data != null) {
            model.putAll(data);
        }
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), templatePath, translationPath);
    }
}
