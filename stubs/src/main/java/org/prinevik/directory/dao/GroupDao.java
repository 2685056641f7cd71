// Stand-in for the platform core's group DAO: groups kept in memory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.directory.model.Group;

/**
 * Groups sit in DirectoryStore keyed by id; list and total match the filter against id, name or
 * description, and organization.id when given.
 */
public class GroupDao {

    final DirectoryStore<Group> store = new DirectoryStore<Group>(Group::getId);

    public Group getGroup(String id) {
        return store.get(id);
    }

    public Group getGroupByName(String name) {
        return store.find(e -> name != null && name.equals(e.getName()));
    }

    public Boolean addGroup(Group entry) {
        return store.add(entry);
    }

    public Boolean updateGroup(Group entry) {
        return store.update(entry);
    }

    public Boolean deleteGroup(String id) {
        return store.delete(id);
    }

    public Collection<Group> getGroupsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return store.list(e -> DirectoryStore.matches(e, filterString, "id", "name", "description")
                && DirectoryStore.is(e, "organization.id", organizationId), sort, desc, start, rows);
    }

    public Long getTotalGroupsByOrganizationId(String filterString, String organizationId) {
        return store.count(e -> DirectoryStore.matches(e, filterString, "id", "name", "description")
                && DirectoryStore.is(e, "organization.id", organizationId));
    }
}
