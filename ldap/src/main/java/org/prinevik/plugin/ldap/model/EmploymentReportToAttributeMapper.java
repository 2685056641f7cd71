/*
 * Maps a user entry found by EmploymentLDAPImpl's manager or subordinate search into an
 * EmploymentReportTo pairing the found employment with the fixed employment passed in. The found
 * user and employment are built exactly as in EmploymentAttributeMapper; only the final pairing
 * differs, chosen by the isSubordinate flag.
 */
package org.prinevik.plugin.ldap.model;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.EmploymentReportTo;
import org.prinevik.plugin.ldap.LDAPUtil;

public class EmploymentReportToAttributeMapper extends CustomContextMapper {

    private Map properties;
    /**
     * The employment whose relation is being loaded; it fills the side of the pair the found entry
     * does not.
     */
    private Employment employment;
    /**
     * True when the fixed employment is the subordinate, so the found entry is its manager; a null
     * flag fails on unboxing and doMapFromContext turns that into a null result.
     */
    private Boolean isSubordinate;

    public EmploymentReportToAttributeMapper(Map properties, Employment employment, Boolean isSubordinate) {
        this.properties = properties;
        this.employment = employment;
        this.isSubordinate = isSubordinate;
    }

    @Override
    public Object mapFromAttributes(Attributes attributes) throws NamingException {
        EmploymentLDAPImpl currentEmployment = new EmploymentLDAPImpl(properties);
        UserLDAPImpl user = new UserLDAPImpl(properties, attributes);
        Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);

        if (attr.get("username") != null && attributes.get(attr.get("username").toString()) != null) {
            String userId = attributes.get(attr.get("username").toString()).get().toString();
            // Commas become pipes, e.g. "a,b" turns into "a|b", and the result is both user id and
            // username.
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
            user.setEmail(attributes.get(attr.get("email").toString()).get().toString());
            // The email value doubles as the password.
            user.setPassword(attributes.get(attr.get("email").toString()).get().toString());
        }
        if (attr.get("active") != null && attributes.get(attr.get("active").toString()) != null) {
            String attValue = attributes.get(attr.get("active").toString()).get().toString();
            // "1" and "0" are taken as numbers, anything else goes through Boolean.parseBoolean,
            // so "true" in any case gives 1; no mapping or no attribute means active.
            if (!"1".equals(attValue) && !"0".equals(attValue)) {
                user.setActive(Boolean.parseBoolean(attValue) ? 1 : 0);
            } else {
                user.setActive(Integer.parseInt(attValue));
            }
        } else {
            user.setActive(1);
        }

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

        if (attr.get("employeeCode") != null && attributes.get(attr.get("employeeCode").toString()) != null) {
            currentEmployment.setEmployeeCode(attributes.get(attr.get("employeeCode").toString()).get().toString());
        }
        if (attr.get("role") != null && attributes.get(attr.get("role").toString()) != null) {
            currentEmployment.setRole(attributes.get(attr.get("role").toString()).get().toString());
        }

        // The found employment's id is the username, which stays unset when no username attribute
        // was mapped.
        currentEmployment.setId(user.getUsername());
        currentEmployment.setUser(user);
        currentEmployment.setUserId(user.getId());

        EmploymentReportTo ert = new EmploymentReportTo();
        // For getEmploymentReportTo the found entry is the manager; for getSubordinates it is the
        // subordinate.
        if (isSubordinate) {
            ert.setReportTo(currentEmployment);
            ert.setSubordinate(employment);
        } else {

            ert.setReportTo(employment);
            ert.setSubordinate(currentEmployment);

        }
        return ert;
    }
}
