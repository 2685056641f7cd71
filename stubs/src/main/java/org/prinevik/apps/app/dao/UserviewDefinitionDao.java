// Stand-in for the platform core's userview definition DAO: definitions kept in memory per app version.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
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
        return id != null && appDef != null ? store.get(key(id, appDef)) : null;
    }

    public boolean add(UserviewDefinition userviewDef) {
        return store.putIfAbsent(key(userviewDef.getId(), userviewDef.getAppDefinition()), userviewDef) == null;
    }

    /** The app version's userviews whose id or name holds the filter text, sorted by id or name, a page from start. */
    public Collection<UserviewDefinition> getUserviewDefinitionList(String filterString, AppDefinition appDef, String sort, Boolean desc, Integer start, Integer rows) {
        String prefix = key("", appDef);
        List<UserviewDefinition> list = new ArrayList<UserviewDefinition>();
        for (Map.Entry<String, UserviewDefinition> e : store.entrySet()) {
            UserviewDefinition def = e.getValue();
            if (e.getKey().startsWith(prefix) && (filterString == null || def.getId().contains(filterString)
                    || (def.getName() != null && def.getName().contains(filterString)))) {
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
