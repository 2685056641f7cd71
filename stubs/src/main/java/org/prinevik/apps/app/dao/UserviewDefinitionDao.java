// Stand-in for the platform core's userview definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;

public class UserviewDefinitionDao {

    private final Map<String, UserviewDefinition> store = Collections.synchronizedMap(new LinkedHashMap<String, UserviewDefinition>());

    private static String key(String id, AppDefinition appDef) {
        return appDef.getAppId() + ":" + appDef.getVersion() + ":" + id;
    }

    public UserviewDefinition loadById(String id, AppDefinition appDef) {
        return store.get(key(id, appDef));
    }

    public boolean add(UserviewDefinition userviewDef) {
        return store.putIfAbsent(key(userviewDef.getId(), userviewDef.getAppDefinition()), userviewDef) == null;
    }

    public boolean update(UserviewDefinition userviewDef) {
        return store.replace(key(userviewDef.getId(), userviewDef.getAppDefinition()), userviewDef) != null;
    }

    /** The number of the app's userviews matching the condition; the stand-in knows the condition "AND id = ?" only. */
    public Long count(String condition, Object[] params, AppDefinition appDef) {
        if (!"AND id = ?".equals(condition.trim())) {
            throw new UnsupportedOperationException("Condition not supported: " + condition);
        }
        return loadById((String) params[0], appDef) != null ? 1L : 0L;
    }

    /** The app's userviews in the order they were added. */
    public Collection<UserviewDefinition> getList(AppDefinition appDef) {
        Collection<UserviewDefinition> list = new ArrayList<UserviewDefinition>();
        synchronized (store) {
            for (Map.Entry<String, UserviewDefinition> e : store.entrySet()) {
                if (e.getKey().startsWith(key("", appDef))) {
                    list.add(e.getValue());
                }
            }
        }
        return list;
    }
}
