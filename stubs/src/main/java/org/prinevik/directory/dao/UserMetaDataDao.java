// Stand-in for the platform core's user metadata store: rows kept in memory, one per (username, key).
package org.prinevik.directory.dao;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.prinevik.directory.model.UserMetaData;

public class UserMetaDataDao {

    private final Map<String, UserMetaData> rows = new ConcurrentHashMap<String, UserMetaData>();

    private static String id(String username, String key) {
        return username + "\u0000" + key;
    }

    private List<UserMetaData> select(Predicate<UserMetaData> match) {
        return rows.values().stream().filter(match).collect(Collectors.toList());
    }

    public boolean addUserMetaData(UserMetaData userMetaData) {
        return rows.putIfAbsent(id(userMetaData.getUsername(), userMetaData.getKey()), userMetaData) == null;
    }

    public boolean updateUserMetaData(UserMetaData userMetaData) {
        return rows.replace(id(userMetaData.getUsername(), userMetaData.getKey()), userMetaData) != null;
    }

    public UserMetaData getUserMetaData(String username, String key) {
        return rows.get(id(username, key));
    }

    public Collection<UserMetaData> getUserMetaDatas(String username) {
        return select(m -> m.getUsername().equals(username));
    }

    public Collection<UserMetaData> getUserMetaDataByKey(String key) {
        return select(m -> m.getKey().equals(key));
    }

    public Collection<UserMetaData> getUserMetaDataByKeyPrefix(String prefix) {
        return select(m -> m.getKey().startsWith(prefix));
    }

    public Collection<UserMetaData> getUserMetaDatasByKeyValue(String key, String value) {
        return select(m -> m.getKey().equals(key) && value != null && value.equals(m.getValue()));
    }

    public Collection<UserMetaData> getUserMetaDatasByUsernameKeyPrefix(String username, String prefix) {
        return select(m -> m.getUsername().equals(username) && m.getKey().startsWith(prefix));
    }

    public boolean deleteUserMetaData(String username, String key) {
        return rows.remove(id(username, key)) != null;
    }

    public boolean deleteUserMetaDataByKey(String key) {
        return rows.values().removeIf(m -> m.getKey().equals(key));
    }
}
