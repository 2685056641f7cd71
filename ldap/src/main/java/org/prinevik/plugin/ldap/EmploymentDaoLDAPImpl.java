/*
 * Lists employments by searching LDAP user entries with the filter that UserDaoLDAPImpl builds for
 * users, and maps each entry to an Employment. With no sort or page arguments the list comes back
 * as fetched, otherwise wrapped in a PagedList. A failure is logged and gives an empty list.
 */
package org.prinevik.plugin.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.commons.util.PagedList;
import org.prinevik.directory.model.Employment;
import org.prinevik.plugin.ldap.model.EmploymentAttributeMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;

/**
 * Reads employments from LDAP: one per user entry, selected as UserDaoLDAPImpl selects users.
 */
public class EmploymentDaoLDAPImpl {

    /**
     * The LDAP settings map, also handed to the UserDaoLDAPImpl built on each call.
     */
    private Map properties;

    public EmploymentDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /** The employments of the users matching the term, department and grade; empty when none or on failure. */
    public Collection<Employment> getEmployments(String filterString, String organizationId, String departmentId, String gradeId,
            String sort, Boolean desc, Integer start, Integer rows) {
        try {
            // Employments come from user entries, so the user-side template is used; a null
            // template falls through to the empty list.
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
            if (ldapTemplate != null) {
                // Only the term, organization, department and grade narrow the search; the group,
                // role and active arguments are passed as null.
                AndFilter filter = new UserDaoLDAPImpl(properties).getFilterOfUsers(properties, filterString, organizationId, departmentId, gradeId, null, null, null);
                if (filter != null) {
                    List<Employment> employments = LDAPUtil.getList(properties, ldapTemplate, filter, new EmploymentAttributeMapper(properties));
                    // When all four are null, the list is returned unwrapped.
                    if (sort == null && desc == null && start == null && rows == null) {
                        return employments;
                    }
                    // The full list and its size go to PagedList together with the sort and page
                    // arguments.
                    return new PagedList<>(true, employments, sort, desc, start, rows, employments.size());
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return new ArrayList<>();
    }
}
