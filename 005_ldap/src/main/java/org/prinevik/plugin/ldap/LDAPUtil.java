package org.prinevik.plugin.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.directory.SearchControls;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.HardcodedFilter;

/**
 * Reads the LDAP directory settings map.
 * <ul>
 * <li>{@code url}, {@code username} (bind DN), {@code password}: the connection and its account;</li>
 * <li>{@code baseDn}: the base of all searches, or {@code <type>-baseDn} for one entry type;</li>
 * <li>{@code <type>-searchFilter}: the filter that selects the entries of a type, e.g. {@code (objectClass=inetOrgPerson)};</li>
 * <li>{@code <type>-attr-<field>}: the LDAP attribute that a field of the type maps to, e.g. {@code user-attr-username=uid};</li>
 * <li>{@code debugMode}: {@code true} logs the filters and lookups at info level.</li>
 * </ul>
 */
public class LDAPUtil {

    public static final String TYPE_USER = "user";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_DEPARTMENT = "department";
    public static final String TYPE_GRADE = "grade";
    public static final String TYPE_ROLE_ADMIN = "roleAdmin";
    public static final String TYPE_ROLE_SYSTEM_MANAGER = "roleSystemManager";
    public static final String TYPE_ROLE_APP_CREATOR = "roleAppCreator";
    public static final String ATTRIBUTE = "attr";

    private static final Map<String, LdapTemplate> TEMPLATES = new ConcurrentHashMap<>();

    public static LdapTemplate getLdapTemplate(Map properties, String type) throws Exception {
        return getLdapTemplate(properties, type, true);
    }

    /**
     * A template for the connection settings and the base DN of the type; null when no url is set.
     * With cache, the template made for the same settings is reused.
     */
    public static LdapTemplate getLdapTemplate(Map properties, String type, boolean cache) throws Exception {
        String url = value(properties, "url");
        if (url == null) {
            return null;
        }
        String base = value(properties, type + "-baseDn");
        if (base == null) {
            base = value(properties, "baseDn");
        }
        String username = value(properties, "username");
        String password = value(properties, "password");
        String key = url + "\n" + base + "\n" + username + "\n" + password;
        LdapTemplate template = cache ? TEMPLATES.get(key) : null;
        if (template == null) {
            LdapContextSource contextSource = new LdapContextSource();
            contextSource.setUrl(url);
            if (base != null) {
                contextSource.setBase(base);
            }
            if (username != null) {
                contextSource.setUserDn(username);
                contextSource.setPassword(password == null ? "" : password);
            } else {
                contextSource.setAnonymousReadOnly(true);
            }
            contextSource.afterPropertiesSet();
            template = new LdapTemplate(contextSource);
            template.setIgnorePartialResultException(true);
            template.afterPropertiesSet();
            if (cache) {
                TEMPLATES.put(key, template);
            }
        }
        return template;
    }

    /** An AND filter holding the type's search filter, to which the callers add their conditions. */
    public static AndFilter getSearchFilter(Map properties, String type) {
        AndFilter filter = new AndFilter();
        String searchFilter = value(properties, type + "-searchFilter");
        if (searchFilter != null) {
            filter.and(new HardcodedFilter(searchFilter));
        }
        return filter;
    }

    /** The type's field-to-attribute mapping: each {@code <type>-attr-<field>} key gives field -> attribute. */
    public static Map getAttributesMapping(Map properties, String type) {
        Map<String, String> mapping = new HashMap<>();
        String prefix = type + "-" + ATTRIBUTE + "-";
        for (Object k : properties.keySet()) {
            String key = k.toString();
            String value = value(properties, key);
            if (key.startsWith(prefix) && value != null) {
                mapping.put(key.substring(prefix.length()), value);
            }
        }
        return mapping;
    }

    /** Searches the template's subtree with the filter; entries the mapper cannot map (null) are left out. */
    public static List getList(Map properties, LdapTemplate template, AndFilter filter, ContextMapper mapper) {
        debug(properties, LDAPUtil.class.getName(), "search: " + filter.encode());
        List result = new ArrayList();
        for (Object o : template.search(DistinguishedName.EMPTY_PATH, filter.encode(), SearchControls.SUBTREE_SCOPE, mapper)) {
            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    public static void debug(Map properties, String className, String message) {
        if ("true".equalsIgnoreCase(value(properties, "debugMode"))) {
            LogUtil.info(className, message);
        } else {
            LogUtil.debug(className, message);
        }
    }

    public static void log(Map properties, String className, String message, Exception e) {
        LogUtil.error(className, e, message);
    }

    /** The configured LDAP admin account as a user: an administrator whose login hash is the configured password. */
    public static User getMockAdminUser(Map properties, String username) {
        User user = new User();
        user.setId(username);
        user.setUsername(username);
        user.setFirstName(username);
        user.setLoginHash(value(properties, "password"));
        user.setActive(1);
        Role role = new Role();
        role.setId("ROLE_ADMIN");
        role.setName("Admin");
        Set<Role> roles = new HashSet<>();
        roles.add(role);
        user.setRoles(roles);
        return user;
    }

    /** The one organization of an LDAP directory, named by {@code organizationId}/{@code organizationName}, else by the base DN. */
    public static Organization getMockOrganization(Map properties) {
        Organization organization = new Organization();
        String id = value(properties, "organizationId");
        if (id == null) {
            id = value(properties, "baseDn");
        }
        organization.setId(id);
        String name = value(properties, "organizationName");
        organization.setName(name == null ? id : name);
        return organization;
    }

    private static String value(Map properties, String key) {
        Object v = properties.get(key);
        return (v == null || v.toString().trim().isEmpty()) ? null : v.toString();
    }
}
