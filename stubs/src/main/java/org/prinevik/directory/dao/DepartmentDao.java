// Stand-in for the platform core's department DAO: departments kept in memory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.directory.model.Department;

/**
 * Departments sit in a DirectoryStore keyed by id; list and total match the filter against id,
 * name or description, and organization.id when given.
 */
public class DepartmentDao {

    final DirectoryStore<Department> store = new DirectoryStore<Department>(Department::getId);

    public Department getDepartment(String id) {
        return store.get(id);
    }

    public Department getDepartmentByName(String name) {
        return store.find(e -> name != null && name.equals(e.getName()));
    }

    public Boolean addDepartment(Department entry) {
        return store.add(entry);
    }

    public Boolean updateDepartment(Department entry) {
        return store.update(entry);
    }

    public Boolean deleteDepartment(String id) {
        return store.delete(id);
    }

    public Collection<Department> getDepartmentsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return store.list(e -> DirectoryStore.matches(e, filterString, "id", "name", "description")
                && DirectoryStore.is(e, "organization.id", organizationId), sort, desc, start, rows);
    }

    public Long getTotalDepartmentsByOrganizationId(String filterString, String organizationId) {
        return store.count(e -> DirectoryStore.matches(e, filterString, "id", "name", "description")
                && DirectoryStore.is(e, "organization.id", organizationId));
    }
}
