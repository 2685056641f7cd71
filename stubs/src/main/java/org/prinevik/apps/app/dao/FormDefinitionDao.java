// Stand-in for the platform core's form definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;

public class FormDefinitionDao {

    private final Map<String, FormDefinition> store = new ConcurrentHashMap<String, FormDefinition>();

    private static String key(String id, AppDefinition appDef) {
        return appDef.getAppId() + ":" + appDef.getVersion() + ":" + id;
    }

    public FormDefinition loadById(String id, AppDefinition appDef) {
        return store.get(key(id, appDef));
    }

    public boolean add(FormDefinition formDef) {
        return store.putIfAbsent(key(formDef.getId(), formDef.getAppDefinition()), formDef) == null;
    }

    /** The definitions of the app version. */
    public java.util.Collection<FormDefinition> getList(AppDefinition appDef) {
        String prefix = key("", appDef);
        java.util.Collection<FormDefinition> list = new java.util.ArrayList<FormDefinition>();
        store.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                list.add(v);
            }
        });
        return list;
    }
}
