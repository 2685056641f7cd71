package org.prinevik.plugin.ldap.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Role;

/**
 * Maps a user entry to a UserLDAPImpl with the user mapping (the same rules as
 * EmploymentAttributeMapper) and the employment built from the same entry. Every LDAP user has the
 * user role.
 */
public class UserAttributeMapper extends CustomContextMapper {

    private Map properties;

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
        user.setRoles(roles);
        return user;
    }
}
