// Stand-in for the platform core's data list service (bean "dataListService"): a data list from its JSON definition.
package org.prinevik.apps.datalist.service;

import org.json.JSONObject;
import org.prinevik.apps.datalist.model.DataList;

public class DataListService {

    public DataList fromJson(String json) {
        DataList dataList = new DataList();
        dataList.setId(new JSONObject(json).optString("id"));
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
