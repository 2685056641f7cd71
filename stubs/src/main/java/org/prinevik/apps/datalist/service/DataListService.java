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

    /** Prepares an Oracle session's date formats before a list query; the platform database here is MariaDB, which needs nothing. */
    public static void alterOracleSession() {
    }
}
