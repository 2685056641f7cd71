/*
 * Turns one department entry into a DepartmentLDAPImpl, copying the first value of each mapped
 * LDAP attribute into the id, name and description, and gives it the organization from
 * LDAPUtil.getMockOrganization.
 */
package org.prinevik.plugin.ldap.model;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.prinevik.plugin.ldap.LDAPUtil;

public class DepartmentAttributeMapper extends CustomContextMapper {

    private Map properties;

    public DepartmentAttributeMapper(Map properties) {
        this.properties = properties;
    }

    @Override
    public Object mapFromAttributes(Attributes attributes)
            throws NamingException {
        DepartmentLDAPImpl department = new DepartmentLDAPImpl(properties, attributes);
        Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_DEPARTMENT);

        // Each field is set only when the mapping names an attribute and the entry has it;
        // otherwise it stays unset.
        if (attr.get("id") != null && attributes.get(attr.get("id").toString()) != null) {
            String id = attributes.get(attr.get("id").toString()).get().toString();
            // Commas become pipes, so an id of "cn=Sales,ou=Groups" is stored as
            // "cn=Sales|ou=Groups".
            id = id.replaceAll(",", "|");
            department.setId(id);
        }
        if (attr.get("name") != null && attributes.get(attr.get("name").toString()) != null) {
            department.setName(attributes.get(attr.get("name").toString()).get().toString());
        }
        if (attr.get("description") != null && attributes.get(attr.get("description").toString()) != null) {
            department.setDescription(attributes.get(attr.get("description").toString()).get().toString());
        }
        department.setOrganization(LDAPUtil.getMockOrganization(properties));
        return department;
    }
}
