package org.prinevik.plugin.ldap;

import java.util.List;
import java.util.Map;

import org.prinevik.directory.model.Grade;
import org.prinevik.plugin.ldap.model.GradeAttributeMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

/**
 * Reads grades from LDAP.
 */
public class GradeDaoLDAPImpl {

    private Map properties;

    public GradeDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /** The grade whose id attribute holds the id (pipes standing for commas); null when none. */
    public Grade getGrade(String id) {
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_GRADE);
            Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GRADE);
            if (ldapTemplate != null && id != null && attr.get("id") != null) {
                AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_GRADE);
                filter.and(new EqualsFilter(attr.get("id").toString(), id.replaceAll("\\|", ",")));
                List<Grade> list = LDAPUtil.getList(properties, ldapTemplate, filter, new GradeAttributeMapper(properties));
                if (!list.isEmpty()) {
                    return list.get(0);
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return null;
    }
}
