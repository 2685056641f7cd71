/*
 * Maps every entry to a new plain Object and ignores the entry's attributes entirely.
 */
package org.prinevik.plugin.ldap.model;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class DummyAttributeMapper extends CustomContextMapper {

    @Override
    public Object mapFromAttributes(Attributes attributes)
            throws NamingException {
        return new Object();
    }
}
