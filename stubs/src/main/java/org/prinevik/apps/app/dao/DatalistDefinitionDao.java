// Stand-in for the platform core's data list definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;

public class DatalistDefinitionDao {

    private final Map<String, DatalistDefinition> store = Collections.synchronizedMap(new LinkedHashMap<String, DatalistDefinition>());

    private static String key(String id, AppDefinition appDef) {
        return appDef.getAppId() + ":" + appDef.getVersion() + ":" + id;
    }

    public DatalistDefinition loadById(String id, AppDefinition appDef) {
        return store.get(key(id, appDef));
    }

    public boolean add(DatalistDefinition datalistDef) {
        return store.putIfAbsent(key(datalistDef.getId(), datalistDef.getAppDefinition()), datalistDef) == null;
    }

    /** The app's data lists in the order they were added. */
    public Collection<DatalistDefinition> getList(AppDefinition appDef) {
        Collection<DatalistDefinition> list = new ArrayList<DatalistDefinition>();
        synchronized (store) {
            for (Map.Entry<String, DatalistDefinition> e : store.entrySet()) {
                if (e.getKey().startsWith(key("", appDef))) {
                    list.add(e.getValue());
                }
            }
        }
        return list;
    }
}
