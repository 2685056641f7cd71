// Stand-in for the platform core's data list service (bean "dataListService"): a data list from its JSON definition.
package org.prinevik.apps.datalist.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListBinderDefault;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListColumnFormat;
import org.prinevik.apps.datalist.model.DataListFilterTypeDefault;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.springframework.beans.BeanWrapperImpl;

public class DataListService {

    /**
     * The data list of {"id", "pageSize", "binder": {"className", "properties"}, "columns": [{"name",
     * "label", "format": {"className", "properties"}, ...}], "filters": [{"name", "type": {"className",
     * "properties"}}]}; the other column keys are its properties.
     */
    public DataList fromJson(String json) {
        JSONObject obj = new JSONObject(json);
        DataList dataList = new DataList();
        dataList.setId(obj.optString("id"));
        dataList.setPageSize(obj.optInt("pageSize", 0));
        JSONObject binder = obj.optJSONObject("binder");
        if (binder != null && !binder.optString("className").isEmpty()) {
            dataList.setBinder((DataListBinderDefault) plugin(binder));
        }
        JSONArray columns = obj.optJSONArray("columns");
        Collection<DataListColumn> list = new ArrayList<DataListColumn>();
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject c = columns.getJSONObject(i);
            DataListColumn column = new DataListColumn(c.getString("name"), c.optString("label", c.getString("name")), true, true);
            column.setProperties(PropertyUtil.getProperties(c));
            JSONObject format = c.optJSONObject("format");
            if (format != null && !format.optString("className").isEmpty()) {
                Collection<DataListColumnFormat> formats = new ArrayList<DataListColumnFormat>();
                formats.add((DataListColumnFormat) plugin(format));
                column.setFormats(formats);
            }
            list.add(column);
        }
        dataList.setColumns(list.toArray(new DataListColumn[0]));
        JSONArray filters = obj.optJSONArray("filters");
        Map<String, DataListFilterTypeDefault> types = new java.util.LinkedHashMap<String, DataListFilterTypeDefault>();
        for (int i = 0; filters != null && i < filters.length(); i++) {
            types.put(filters.getJSONObject(i).getString("name"), (DataListFilterTypeDefault) plugin(filters.getJSONObject(i).getJSONObject("type")));
        }
        dataList.setFilters(types);
        return dataList;
    }

    private static ExtDefaultPlugin plugin(JSONObject obj) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        ExtDefaultPlugin plugin = (ExtDefaultPlugin) pluginManager.getPlugin(obj.getString("className"));
        JSONObject props = obj.optJSONObject("properties");
        if (props != null) {
            plugin.setProperties(PropertyUtil.getProperties(props));
        }
        return plugin;
    }

    /** The value of a row's column: a map's entry, else the bean's (nested) property as text; null when there is none. */
    public static Object evaluateColumnValueFromRow(Object row, String columnName) {
        if (row instanceof Map) {
            return ((Map) row).get(columnName);
        }
        BeanWrapperImpl bean = new BeanWrapperImpl(row);
        Object value = bean.isReadableProperty(columnName) ? bean.getPropertyValue(columnName) : null;
        return value != null ? value.toString() : null;
    }

    /** Prepares an Oracle session's date formats before a list query; the platform database here is MariaDB, which needs nothing. */
    public static void alterOracleSession() {
    }
}
