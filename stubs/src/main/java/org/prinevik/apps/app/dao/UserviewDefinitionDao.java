// Stand-in for the platform core's userview definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;

public class UserviewDefinitionDao {

    private final Map<String, UserviewDefinition> store = new ConcurrentHashMap<String, UserviewDefinition>();

    private static String key(String id, AppDefinition appDef) {
        return appDef.getAppId() + ":" + appDef.getVersion() + ":" + id;
    }

    public UserviewDefinition loadById(String id, AppDefinition appDef) {
        return appDef != null ? store.get(key(id, appDef)) : null;
    }

    public boolean add(UserviewDefinition definition) {
        return store.putIfAbsent(key(definition.getId(), definition.getAppDefinition()), definition) == null;
    }

    /** The definitions of the app version. */
    public Collection<UserviewDefinition> findByApp(AppDefinition appDef) {
        String prefix = key("", appDef);
        Collection<UserviewDefinition> list = new ArrayList<UserviewDefinition>();
        store.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                list.add(v);
            }
        });
        return list;
    }
}
