package org.prinevik.plugin.ldap.model;

import java.util.Map;

import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Group;

/**
 * Group read from an LDAP entry; the raw entry attributes are kept for the lookups that link it to users.
 */
public class GroupLDAPImpl extends Group {

    private Map properties;
    private Attributes attributes;

    public GroupLDAPImpl(Map properties, Attributes attributes) {
        this.properties = properties;
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}
