/*
 * Turns one grade entry into a GradeLDAPImpl that keeps the raw attributes, copying the first
 * value of each mapped id, name and description attribute and attaching the organization from
 * LDAPUtil.getMockOrganization.
 */
package org.prinevik.plugin.ldap.model;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Organization;
import org.prinevik.plugin.ldap.LDAPUtil;

public class GradeAttributeMapper extends CustomContextMapper {

    private Map properties;

    public GradeAttributeMapper(Map properties) {
        this.properties = properties;
    }

    @Override
    public Object mapFromAttributes(Attributes attributes) throws NamingException {
        GradeLDAPImpl grade = new GradeLDAPImpl(properties, attributes);
        Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GRADE);

        // Fields whose mapping or attribute is missing stay unset; commas in the id become pipes,
        // as with departments.
        if (attr.get("id") != null && attributes.get(attr.get("id").toString()) != null) {
            String id = attributes.get(attr.get("id").toString()).get().toString();
            id = id.replaceAll(",", "|");
            grade.setId(id);
        }
        if (attr.get("name") != null && attributes.get(attr.get("name").toString()) != null) {
            grade.setName(attributes.get(attr.get("name").toString()).get().toString());
        }
        if (attr.get("description") != null && attributes.get(attr.get("description").toString()) != null) {
            grade.setDescription(attributes.get(attr.get("description").toString()).get().toString());
        }

        // for LDAP, we simply use MockOrganization directly
        Organization organization = LDAPUtil.getMockOrganization(properties);
        // Both the organization and its id are set from the one object returned, so the two agree.
        grade.setOrganizationId(organization.getId());
        grade.setOrganization(organization);
        return grade;
    }
}
