// Stand-in for the platform core's organization DAO: organizations kept in memory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.directory.model.Organization;

/**
 * Organizations sit in DirectoryStore keyed by id; list and total match the filter against id,
 * name or description.
 */
public class OrganizationDao {

    final DirectoryStore<Organization> store = new DirectoryStore<Organization>(Organization::getId);

    public Organization getOrganization(String id) {
        return store.get(id);
    }

    public Organization getOrganizationByName(String name) {
        return store.find(e -> name != null && name.equals(e.getName()));
    }

    public Boolean addOrganization(Organization entry) {
        return store.add(entry);
    }

    public Boolean updateOrganization(Organization entry) {
        return store.update(entry);
    }

    public Boolean deleteOrganization(String id) {
        return store.delete(id);
    }

    public Collection<Organization> getOrganizationsByFilter(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        return store.list(e -> DirectoryStore.matches(e, filterString, "id", "name", "description"), sort, desc, start, rows);
    }

    public Long getTotalOrganizationsByFilter(String filterString) {
        return store.count(e -> DirectoryStore.matches(e, filterString, "id", "name", "description"));
    }
}
