// Stand-in for the platform core's grade DAO: grades kept in memory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.directory.model.Grade;

/**
 * Grades sit in DirectoryStore keyed by id; list and total match the filter against id, name or
 * description, and organization.id when given.
 */
public class GradeDao {

    final DirectoryStore<Grade> store = new DirectoryStore<Grade>(Grade::getId);

    public Grade getGrade(String id) {
        return store.get(id);
    }

    public Grade getGradeByName(String name) {
        return store.find(e -> name != null && name.equals(e.getName()));
    }

    public Boolean addGrade(Grade entry) {
        return store.add(entry);
    }

    public Boolean updateGrade(Grade entry) {
        return store.update(entry);
    }

    public Boolean deleteGrade(String id) {
        return store.delete(id);
    }

    public Collection<Grade> getGradesByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return store.list(e -> DirectoryStore.matches(e, filterString, "id", "name", "description")
                && DirectoryStore.is(e, "organization.id", organizationId), sort, desc, start, rows);
    }

    public Long getTotalGradesByOrganizationId(String filterString, String organizationId) {
        return store.count(e -> DirectoryStore.matches(e, filterString, "id", "name", "description")
                && DirectoryStore.is(e, "organization.id", organizationId));
    }
}
