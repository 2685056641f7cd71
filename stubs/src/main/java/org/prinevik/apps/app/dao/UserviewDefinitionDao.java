// Stand-in for the platform core's userview definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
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

    /** The app version's userviews whose id or name holds the filter text, sorted by id or name, a page from start. */
    public Collection<UserviewDefinition> getUserviewDefinitionList(String filterString, AppDefinition appDef, String sort, Boolean desc, Integer start, Integer rows) {
        List<UserviewDefinition> list = new ArrayList<UserviewDefinition>();
        for (UserviewDefinition def : getList(appDef)) {
            if (filterString == null || def.getId().contains(filterString) || (def.getName() != null && def.getName().contains(filterString))) {
                list.add(def);
            }
        }
        Comparator<UserviewDefinition> order = Comparator.comparing(d -> {
            String value = "name".equals(sort) ? d.getName() : d.getId();
            return value != null ? value : "";
        });
        list.sort(Boolean.TRUE.equals(desc) ? order.reversed() : order);
        int from = Math.min(start != null ? start : 0, list.size());
        int to = rows != null ? Math.min(from + rows, list.size()) : list.size();
        return new ArrayList<UserviewDefinition>(list.subList(from, to));
    }
}
