package org.prinevik.plugin.ldap.model;

import java.util.Map;

import javax.naming.directory.Attributes;

import org.prinevik.directory.model.User;

/**
 * User read from an LDAP entry. The raw entry attributes are kept for the lookups of its department,
 * grade, groups and report-to.
 */
public class UserLDAPImpl extends User {

    private Map properties;
    private Attributes attributes;

    public UserLDAPImpl(Map properties, Attributes attributes) {
        this.properties = properties;
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}
