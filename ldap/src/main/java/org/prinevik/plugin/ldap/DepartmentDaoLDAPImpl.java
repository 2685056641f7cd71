/*
 * Looks up departments in LDAP through LDAPUtil, using the department attribute mapping in the
 * settings map. Single lookups return the first exact match on the id or name field. List lookups
 * search names by the filter, only for the directory's one organization, and page the result.
 * Every failure is logged and becomes null or an empty list.
 */
package org.prinevik.plugin.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.directory.model.Department;
import org.prinevik.plugin.ldap.model.DepartmentAttributeMapper;

/**
 * Reads departments from LDAP.
 */
public class DepartmentDaoLDAPImpl {

    /**
     * The LDAP settings map shared with the other DAOs and passed to LDAPUtil on every call.
     */
    private Map properties;

    public DepartmentDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /** The department whose id attribute holds the id (pipes standing for commas); null when none. */
    public Department getDepartment(String id) {
        return first("id", id);
    }

    public Department getDepartmentByName(String name) {
        return first("name", name);
    }

    /** The departments whose name contains the filter, in the directory's one organization (else none). */
    public Collection<Department> getDepartments(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            // Any other organization id gets no departments.
            if (LDAPUtil.isMockOrganization(properties, organizationId)) {
                // The true flag asks for the containing name match used for listing; first passes
                // false for exact lookups.
                return LDAPUtil.page(LDAPUtil.findByField(properties, LDAPUtil.TYPE_DEPARTMENT, "name", filterString, true, new DepartmentAttributeMapper(properties)), sort, desc, start, rows);
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return new ArrayList<>();
    }

    public Long getTotalDepartments(String filterString, String organizationId) {
        // Counts by fetching the whole unpaged list; there is no separate count query.
        return (long) getDepartments(filterString, organizationId, null, null, null, null).size();
    }

    private Department first(String field, String value) {
        try {
            // A null or empty value returns null without a search.
            if (value != null && !value.isEmpty()) {
                List<Department> list = LDAPUtil.findByField(properties, LDAPUtil.TYPE_DEPARTMENT, field, value, false, new DepartmentAttributeMapper(properties));
                if (!list.isEmpty()) {
                    // When several entries match, the first one in LDAP's order is returned.
                    return list.get(0);
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return null;
    }
}
