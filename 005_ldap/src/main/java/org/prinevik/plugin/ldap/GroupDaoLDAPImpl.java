package org.prinevik.plugin.ldap;

import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.plugin.ldap.model.CustomContextMapper;
import org.prinevik.plugin.ldap.model.GroupLDAPImpl;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

/**
 * Reads groups from LDAP.
 */
public class GroupDaoLDAPImpl {

    private Map properties;

    public GroupDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /** The group whose id attribute holds the id (pipes standing for commas); null when none. */
    public Group getGroup(String id) {
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_GROUP);
            Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GROUP);
            if (ldapTemplate != null && id != null && attr.get("id") != null) {
                AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_GROUP);
                filter.and(new EqualsFilter(attr.get("id").toString(), id.replaceAll("\\|", ",")));
                List<Group> list = LDAPUtil.getList(properties, ldapTemplate, filter, new GroupAttributeMapper(properties));
                if (!list.isEmpty()) {
                    return list.get(0);
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return null;
    }

    /** Builds a GroupLDAPImpl from one entry with the group mapping, as the department and grade mappers do. */
    static class GroupAttributeMapper extends CustomContextMapper {

        private Map properties;

        GroupAttributeMapper(Map properties) {
            this.properties = properties;
        }

        @Override
        public Object mapFromAttributes(Attributes attributes) throws NamingException {
            GroupLDAPImpl group = new GroupLDAPImpl(properties, attributes);
            Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GROUP);
            if (attr.get("id") != null && attributes.get(attr.get("id").toString()) != null) {
                group.setId(attributes.get(attr.get("id").toString()).get().toString().replaceAll(",", "|"));
            }
            if (attr.get("name") != null && attributes.get(attr.get("name").toString()) != null) {
                group.setName(attributes.get(attr.get("name").toString()).get().toString());
            }
            if (attr.get("description") != null && attributes.get(attr.get("description").toString()) != null) {
                group.setDescription(attributes.get(attr.get("description").toString()).get().toString());
            }
            Organization organization = LDAPUtil.getMockOrganization(properties);
            group.setOrganizationId(organization.getId());
            group.setOrganization(organization);
            return group;
        }
    }
}
