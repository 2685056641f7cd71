/*
 * Base for the plugin's LDAP mappers: Spring LDAP passes each entry to doMapFromContext, which
 * exposes the entry's DN as attributes and then calls the subclass's mapFromAttributes.
 */
package org.prinevik.plugin.ldap.model;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.AbstractContextMapper;

public abstract class CustomContextMapper extends AbstractContextMapper {
    protected Object doMapFromContext(DirContextOperations ctx) {
        // The DN names below are filled into this attribute set only where absent, so values the
        // directory returns are kept.
        Attributes attributes = ctx.getAttributes();
        String dn = ctx.getNameInNamespace();
        //add dn attribute to the attributes set
        if(attributes.get("dn") == null) {
            attributes.put("dn",dn);
        }
        if(attributes.get("entryDN") == null) {
            attributes.put("entryDN",dn);
        }
        if(attributes.get("distinguishedName") == null) {
            attributes.put("distinguishedName",dn);
        }
        
        try {
            // Any exception from the subclass yields a null result instead of aborting the search.
            return mapFromAttributes(attributes);
        } catch (Exception e) {
            return null;
        }
    }

    public abstract Object mapFromAttributes(Attributes attributes) throws NamingException;
}
