// Stand-in for the platform core's data list service (bean "dataListService"): a data list from its JSON definition.
package org.prinevik.apps.datalist.service;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListBinderDefault;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.plugin.base.PluginManager;

public class DataListService {

    /** The data list of {"id", "binder": {"className", "properties"}, "columns": [{"name", "label"}]}. */
    public DataList fromJson(String json) {
        JSONObject obj = new JSONObject(json);
        DataList dataList = new DataList();
        dataList.setId(obj.optString("id"));
        JSONObject binder = obj.optJSONObject("binder");
        if (binder != null && !binder.optString("className").isEmpty()) {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            DataListBinderDefault plugin = (DataListBinderDefault) pluginManager.getPlugin(binder.getString("className"));
            JSONObject props = binder.optJSONObject("properties");
            if (props != null) {
                plugin.setProperties(props.toMap());
            }
            dataList.setBinder(plugin);
        }
        JSONArray columns = obj.optJSONArray("columns");
        Collection<DataListColumn> list = new ArrayList<DataListColumn>();
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject c = columns.getJSONObject(i);
            list.add(new DataListColumn(c.getString("name"), c.optString("label", c.getString("name")), true, true));
        }
        dataList.setColumns(list.toArray(new DataListColumn[0]));
        return dataList;
    }

    /** The value of a row's column: a map's entry, else the bean property; null when there is none. */
    public static Object evaluateColumnValueFromRow(Object row, String columnName) {
        if (row instanceof java.util.Map) {
            return ((java.util.Map) row).get(columnName);
        }
        org.springframework.beans.BeanWrapperImpl bean = new org.springframework.beans.BeanWrapperImpl(row);
        return bean.isReadableProperty(columnName) ? bean.getPropertyValue(columnName) : null;
    }

    /** Prepares an Oracle session's date formats before a list query; the platform database here is MariaDB, which needs nothing. */
    public static void alterOracleSession() {
    }
}
