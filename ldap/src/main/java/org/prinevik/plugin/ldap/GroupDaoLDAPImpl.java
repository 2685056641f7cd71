/*
 * Looks up groups in LDAP through LDAPUtil with the group attribute mapping, the same way as
 * departments and grades, mapping each entry with its own nested GroupAttributeMapper. It also
 * finds the groups of one user, linking user and group entries by whichever attribute pair the
 * user or group mapping configures. Failures are logged and give null or an empty list.
 */
package org.prinevik.plugin.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.ldap.model.CustomContextMapper;
import org.prinevik.plugin.ldap.model.GroupLDAPImpl;
import org.prinevik.plugin.ldap.model.UserLDAPImpl;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.OrFilter;

/**
 * Reads groups from LDAP.
 */
public class GroupDaoLDAPImpl {

    /**
     * The LDAP settings map shared with the other DAOs and the mapper.
     */
    private Map properties;

    public GroupDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /** The group whose id attribute holds the id (pipes standing for commas); null when none. */
    public Group getGroup(String id) {
        return first("id", id);
    }

    public Group getGroupByName(String name) {
        return first("name", name);
    }

    /** The groups whose name contains the filter, in the directory's one organization (else none). */
    public Collection<Group> getGroups(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            // A foreign organization id gets no groups.
            if (LDAPUtil.isMockOrganization(properties, organizationId)) {
                // The true flag gives the containing name match for listing; first passes false.
                return LDAPUtil.page(LDAPUtil.findByField(properties, LDAPUtil.TYPE_GROUP, "name", filterString, true, new GroupAttributeMapper(properties)), sort, desc, start, rows);
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return new ArrayList<>();
    }

    public Long getTotalGroups(String filterString, String organizationId) {
        // The size of the full unpaged listing.
        return (long) getGroups(filterString, organizationId, null, null, null, null).size();
    }

    /**
     * The groups of an LDAP user: those whose mappedToGroupAttr holds one of the user's groups values,
     * else those whose users attribute holds the user's mappedToUserAttr value.
     */
    public Collection<Group> getGroupsByUser(User user) {
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_GROUP);
            // Only users read from LDAP carry the raw attributes needed here; any other User, or
            // null, gets an empty list.
            if (ldapTemplate != null && user instanceof UserLDAPImpl) {
                Attributes userAttributes = ((UserLDAPImpl) user).getAttributes();
                Map userAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
                Map groupAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GROUP);
                // The base group filter from the settings; the membership condition is ANDed onto
                // it.
                AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_GROUP);
                Attribute values = null;
                // The user-side link is tried first: each value of the user's groups attribute is
                // matched against the group attribute named by mappedToGroupAttr.
                if (userAttr.get("groups") != null && userAttr.get("mappedToGroupAttr") != null) {
                    values = userAttributes.get(userAttr.get("groups").toString());
                    if (values != null) {
                        OrFilter orFilter = new OrFilter();
                        for (int i = 0; i < values.size(); i++) {
                            // One equality per value; for example, values g1 and g2 give an OR of
                            // attr = g1 and attr = g2.
                            orFilter.or(new EqualsFilter(userAttr.get("mappedToGroupAttr").toString(), values.get(i).toString()));
                        }
                        filter.and(orFilter);
                    }
                } else if (groupAttr.get("users") != null && groupAttr.get("mappedToUserAttr") != null) {
                    values = userAttributes.get(groupAttr.get("mappedToUserAttr").toString());
                    if (values != null) {
                        // Only the first value of the user's attribute is matched.
                        filter.and(new EqualsFilter(groupAttr.get("users").toString(), values.get().toString()));
                    }
                }
                // With no linking values, or neither pair configured, the result is empty rather
                // than every group the base filter allows.
                if (values != null && values.size() > 0) {
                    return LDAPUtil.getList(properties, ldapTemplate, filter, new GroupAttributeMapper(properties));
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return new ArrayList<>();
    }

    private Group first(String field, String value) {
        try {
            if (value != null && !value.isEmpty()) {
                // An exact match on the id or name field; null or empty skips the search.
                List<Group> list = LDAPUtil.findByField(properties, LDAPUtil.TYPE_GROUP, field, value, false, new GroupAttributeMapper(properties));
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

        /**
         * Settings used for the group mapping and the organization.
         */
        private Map properties;

        GroupAttributeMapper(Map properties) {
            this.properties = properties;
        }

        @Override
        public Object mapFromAttributes(Attributes attributes) throws NamingException {
            // Built from the raw attributes; the mapped fields are then set from them.
            GroupLDAPImpl group = new GroupLDAPImpl(properties, attributes);
            Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GROUP);
            // Each field is set only when it is both mapped and present in the entry; otherwise it
            // stays as the constructor left it.
            if (attr.get("id") != null && attributes.get(attr.get("id").toString()) != null) {
                // Only the first value is used, with commas turned into pipes; for example,
                // cn=admins,ou=groups becomes cn=admins|ou=groups.
                group.setId(attributes.get(attr.get("id").toString()).get().toString().replaceAll(",", "|"));
            }
            if (attr.get("name") != null && attributes.get(attr.get("name").toString()) != null) {
                group.setName(attributes.get(attr.get("name").toString()).get().toString());
            }
            if (attr.get("description") != null && attributes.get(attr.get("description").toString()) != null) {
                group.setDescription(attributes.get(attr.get("description").toString()).get().toString());
            }
            // Every group is placed in the one organization built from the settings.
            group.setOrganization(LDAPUtil.getMockOrganization(properties));
            return group;
        }
    }
}
