package org.prinevik.plugin.ldap.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Role;
import org.prinevik.plugin.ldap.LDAPUtil;

/**
 * Maps a user entry to a UserLDAPImpl with the user mapping (the same rules as
 * EmploymentAttributeMapper) and the employment built from the same entry. Every LDAP user has the
 * user role, and the roles whose entries list the user (see LDAPUtil.getRoleUsers).
 */
public class UserAttributeMapper extends CustomContextMapper {

    private Map properties;

    /** The users of each role type, searched once for all the entries this mapper maps. */
    private final Map<String, java.util.List<String>> roleUsers = new java.util.HashMap<>();

    public UserAttributeMapper(Map properties) {
        this.properties = properties;
    }

    @Override
    public Object mapFromAttributes(Attributes attributes) throws NamingException {
        EmploymentLDAPImpl employment = (EmploymentLDAPImpl) new EmploymentAttributeMapper(properties).mapFromAttributes(attributes);
        UserLDAPImpl user = employment.getUserLDAPImpl();

        Set<Employment> employments = new HashSet<>();
        employments.add(employment);
        user.setEmployments(employments);

        Role role = new Role();
        role.setId("ROLE_USER");
        Set<Role> roles = new HashSet<>();
        roles.add(role);
        for (String type : LDAPUtil.ROLES.keySet()) {
            Object mapped = LDAPUtil.getAttributesMapping(properties, type).get("mappedToUserAttr");
            Attribute value = mapped != null ? attributes.get(mapped.toString()) : null;
            if (value != null && roleUsers.computeIfAbsent(type, t -> LDAPUtil.getRoleUsers(properties, t)).stream().anyMatch(value.get().toString()::equalsIgnoreCase)) {
                Role mappedRole = new Role();
                mappedRole.setId(LDAPUtil.ROLES.get(type));
                roles.add(mappedRole);
            }
        }
        user.setRoles(roles);
        return user;
    }
}
