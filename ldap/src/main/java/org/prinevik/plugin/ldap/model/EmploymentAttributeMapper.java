/*
 * Turns one user entry into an EmploymentLDAPImpl holding a UserLDAPImpl built from the entry's
 * mapped attributes, with the raw attributes kept on the user for the employment's lazy lookups.
 * Attribute names come from the user mapping in LDAPUtil; each field reads the first value of its
 * attribute.
 */
package org.prinevik.plugin.ldap.model;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.prinevik.plugin.ldap.LDAPUtil;

public class EmploymentAttributeMapper extends CustomContextMapper {

    private Map properties;

    public EmploymentAttributeMapper(Map properties) {
        this.properties = properties;
    }

    @Override
    public Object mapFromAttributes(Attributes attributes) throws NamingException {
        EmploymentLDAPImpl employment = new EmploymentLDAPImpl(properties);
        UserLDAPImpl user = new UserLDAPImpl(properties, attributes);
        Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);

        // The username value, with commas turned into pipes, serves as user id, username and,
        // below, employment id; if it is unmapped or absent all three stay unset.
        if (attr.get("username") != null && attributes.get(attr.get("username").toString()) != null) {
            String userId = attributes.get(attr.get("username").toString()).get().toString();
            userId = userId.replaceAll(",", "|");
            user.setId(userId);
            user.setUsername(userId);

        }
        if (attr.get("firstName") != null && attributes.get(attr.get("firstName").toString()) != null) {
            user.setFirstName(attributes.get(attr.get("firstName").toString()).get().toString());
        }
        if (attr.get("lastName") != null && attributes.get(attr.get("lastName").toString()) != null) {
            user.setLastName(attributes.get(attr.get("lastName").toString()).get().toString());
        }
        if (attr.get("email") != null && attributes.get(attr.get("email").toString()) != null) {
            // The email value is also stored as the password.
            user.setEmail(attributes.get(attr.get("email").toString()).get().toString());
            user.setPassword(attributes.get(attr.get("email").toString()).get().toString());
        }
        // A value of "1" or "0" is used as is; any other goes through Boolean.parseBoolean, so
        // "TRUE" gives 1 and "yes" gives 0. An unmapped or missing attribute counts as active.
        if (attr.get("active") != null && attributes.get(attr.get("active").toString()) != null) {
            String attValue = attributes.get(attr.get("active").toString()).get().toString();
            if (!"1".equals(attValue) && !"0".equals(attValue)) {
                user.setActive(Boolean.parseBoolean(attValue) ? 1 : 0);
            } else {
                user.setActive(Integer.parseInt(attValue));
            }
        } else {
            user.setActive(1);
        }

        // When the entry lacks the attribute, a non-blank mapping value is used literally as the
        // default, so mapping timeZone to "UTC" with no UTC attribute yields "UTC"; locale works
        // the same way.
        if (attr.get("timeZone") != null && attributes.get(attr.get("timeZone").toString()) != null) {
            user.setTimeZone(attributes.get(attr.get("timeZone").toString()).get().toString());
        } else if (attr.get("timeZone") != null && attr.get("timeZone").toString().trim().length() > 0) {
            user.setTimeZone(attr.get("timeZone").toString());
        }
        if (attr.get("locale") != null && attributes.get(attr.get("locale").toString()) != null) {
            user.setLocale(attributes.get(attr.get("locale").toString()).get().toString());
        } else if (attr.get("locale") != null && attr.get("locale").toString().trim().length() > 0) {
            user.setLocale(attr.get("locale").toString());
        }

        // employeeCode and role belong to the employment rather than the user.
        if (attr.get("employeeCode") != null && attributes.get(attr.get("employeeCode").toString()) != null) {
            employment.setEmployeeCode(attributes.get(attr.get("employeeCode").toString()).get().toString());
        }
        if (attr.get("role") != null && attributes.get(attr.get("role").toString()) != null) {
            employment.setRole(attributes.get(attr.get("role").toString()).get().toString());
        }

        employment.setId(user.getUsername());
        employment.setUser(user);
        employment.setUserId(user.getId());
        return employment;
    }
}
