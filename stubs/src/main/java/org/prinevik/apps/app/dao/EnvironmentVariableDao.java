// Stand-in for the platform core's environment variable DAO: variables kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.EnvironmentVariable;

public class EnvironmentVariableDao {

    private final Map<String, EnvironmentVariable> store = new ConcurrentHashMap<String, EnvironmentVariable>();

    private static String key(String id, AppDefinition appDef) {
        return appDef.getAppId() + ":" + appDef.getVersion() + ":" + id;
    }

    public EnvironmentVariable loadById(String id, AppDefinition appDef) {
        return store.get(key(id, appDef));
    }

    public boolean add(EnvironmentVariable env) {
        return store.putIfAbsent(key(env.getId(), env.getAppDefinition()), env) == null;
    }

    public boolean update(EnvironmentVariable env) {
        return store.replace(key(env.getId(), env.getAppDefinition()), env) != null;
    }

    public boolean delete(String id, AppDefinition appDef) {
        return store.remove(key(id, appDef)) != null;
    }
}
