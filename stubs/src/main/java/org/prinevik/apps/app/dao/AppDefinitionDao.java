// Stand-in for the platform core's app definition DAO: the app versions kept in memory.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.prinevik.apps.app.model.AppDefinition;

public class AppDefinitionDao {

    private final Map<String, AppDefinition> store = new ConcurrentHashMap<String, AppDefinition>();

    /** Adds or replaces the app version. */
    public void saveOrUpdate(AppDefinition appDef) {
        store.put(appDef.getAppId() + ":" + appDef.getVersion(), appDef);
    }

    /** The published version of each app, sorted by the property (name or appId). */
    public Collection<AppDefinition> findPublishedApps(String sort, Boolean desc, Integer start, Integer rows) {
        return page(store.values().stream().filter(a -> Boolean.TRUE.equals(a.isPublished())).collect(Collectors.toList()), sort, desc, start, rows);
    }

    /** The highest version of each app matching the app id, name and published state (null: any), sorted and paged. */
    public Collection<AppDefinition> findLatestVersions(Boolean published, String appId, String name, String sort, Boolean desc, Integer start, Integer rows) {
        Map<String, AppDefinition> latest = new ConcurrentHashMap<String, AppDefinition>();
        for (AppDefinition a : store.values()) {
            latest.merge(a.getAppId(), a, (x, y) -> x.getVersion() >= y.getVersion() ? x : y);
        }
        return page(latest.values().stream()
                .filter(a -> published == null || published.equals(a.isPublished()))
                .filter(a -> appId == null || appId.equals(a.getAppId()))
                .filter(a -> name == null || (a.getName() != null && a.getName().toLowerCase().contains(name.toLowerCase())))
                .collect(Collectors.toList()), sort, desc, start, rows);
    }

    /** The number of apps findLatestVersions finds. */
    public Long countLatestVersions(Boolean published, String appId, String name) {
        return (long) findLatestVersions(published, appId, name, null, null, null, null).size();
    }

    private static Collection<AppDefinition> page(java.util.List<AppDefinition> list, String sort, Boolean desc, Integer start, Integer rows) {
        Comparator<AppDefinition> order = Comparator.comparing(a -> "name".equals(sort) && a.getName() != null ? a.getName() : a.getAppId());
        list.sort(Boolean.TRUE.equals(desc) ? order.reversed() : order);
        int from = Math.min(start != null ? start : 0, list.size());
        int to = rows != null ? Math.min(from + rows, list.size()) : list.size();
        return new ArrayList<AppDefinition>(list.subList(from, to));
    }
}
