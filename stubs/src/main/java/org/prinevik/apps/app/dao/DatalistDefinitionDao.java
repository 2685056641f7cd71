// Stand-in for the platform core's data list definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;

public class DatalistDefinitionDao {

    private final Map<String, DatalistDefinition> store = new ConcurrentHashMap<String, DatalistDefinition>();

    private static String key(String id, AppDefinition appDef) {
        return appDef.getAppId() + ":" + appDef.getVersion() + ":" + id;
    }

    public DatalistDefinition loadById(String id, AppDefinition appDef) {
        return appDef != null ? store.get(key(id, appDef)) : null;
    }

    public boolean add(DatalistDefinition definition) {
        return store.putIfAbsent(key(definition.getId(), definition.getAppDefinition()), definition) == null;
    }

    /** The definitions of the app version. */
    public Collection<DatalistDefinition> findByApp(AppDefinition appDef) {
        String prefix = key("", appDef);
        Collection<DatalistDefinition> list = new ArrayList<DatalistDefinition>();
        store.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                list.add(v);
            }
        });
        return list;
    }
}
