// Stand-in for the platform core's builder definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;

public class BuilderDefinitionDao {

    private final Map<String, BuilderDefinition> store = new ConcurrentHashMap<String, BuilderDefinition>();

    private static String key(String id, AppDefinition appDef) {
        return appDef.getAppId() + ":" + appDef.getVersion() + ":" + id;
    }

    public BuilderDefinition loadById(String id, AppDefinition appDef) {
        return id != null && appDef != null ? store.get(key(id, appDef)) : null;
    }

    public boolean add(BuilderDefinition def) {
        return store.putIfAbsent(key(def.getId(), def.getAppDefinition()), def) == null;
    }
}
