package org.prinevik.plugin.ldap;

import java.util.List;
import java.util.Map;

import org.prinevik.directory.model.Department;
import org.prinevik.plugin.ldap.model.DepartmentAttributeMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

/**
 * Reads departments from LDAP.
 */
public class DepartmentDaoLDAPImpl {

    private Map properties;

    public DepartmentDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /** The department whose id attribute holds the id (pipes standing for commas); null when none. */
    public Department getDepartment(String id) {
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_DEPARTMENT);
            Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_DEPARTMENT);
            if (ldapTemplate != null && id != null && attr.get("id") != null) {
                AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_DEPARTMENT);
                filter.and(new EqualsFilter(attr.get("id").toString(), id.replaceAll("\\|", ",")));
                List<Department> list = LDAPUtil.getList(properties, ldapTemplate, filter, new DepartmentAttributeMapper(properties));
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
