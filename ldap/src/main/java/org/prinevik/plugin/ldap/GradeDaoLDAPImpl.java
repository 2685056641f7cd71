/*
 * Looks up grades in LDAP through LDAPUtil with the grade attribute mapping, following the same
 * pattern as departments. An id or name lookup returns the first exact match. A listing matches
 * names by the filter, only for the directory's single organization, and is paged. Errors are
 * logged and give null or an empty list.
 */
package org.prinevik.plugin.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.directory.model.Grade;
import org.prinevik.plugin.ldap.model.GradeAttributeMapper;

/**
 * Reads grades from LDAP.
 */
public class GradeDaoLDAPImpl {

    /**
     * LDAP settings shared with the other DAOs and passed to LDAPUtil on every call.
     */
    private Map properties;

    public GradeDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /** The grade whose id attribute holds the id (pipes standing for commas); null when none. */
    public Grade getGrade(String id) {
        return first("id", id);
    }

    public Grade getGradeByName(String name) {
        return first("name", name);
    }

    /** The grades whose name contains the filter, in the directory's one organization (else none). */
    public Collection<Grade> getGrades(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            // Any organization id but the directory's own returns an empty list.
            if (LDAPUtil.isMockOrganization(properties, organizationId)) {
                // The true flag selects the containing name match; first passes false for exact
                // matching.
                return LDAPUtil.page(LDAPUtil.findByField(properties, LDAPUtil.TYPE_GRADE, "name", filterString, true, new GradeAttributeMapper(properties)), sort, desc, start, rows);
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return new ArrayList<>();
    }

    public Long getTotalGrades(String filterString, String organizationId) {
        // The size of the full unpaged listing.
        return (long) getGrades(filterString, organizationId, null, null, null, null).size();
    }

    private Grade first(String field, String value) {
        try {
            // A null or empty value gives null without a search.
            if (value != null && !value.isEmpty()) {
                List<Grade> list = LDAPUtil.findByField(properties, LDAPUtil.TYPE_GRADE, field, value, false, new GradeAttributeMapper(properties));
                if (!list.isEmpty()) {
                    // When several entries match, the first in LDAP order wins.
                    return list.get(0);
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return null;
    }
}
