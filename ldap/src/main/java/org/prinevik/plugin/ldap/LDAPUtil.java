package org.prinevik.plugin.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.PagedList;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.ldap.model.CustomContextMapper;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;

/**
 * Reads the LDAP directory settings map.
 * <ul>
 * <li>{@code url}, {@code username} (bind DN), {@code password}: the connection and its account;</li>
 * <li>{@code baseDn}: the base of all searches, or {@code <type>-baseDn} for one entry type;</li>
 * <li>{@code <type>-searchFilter}: the filter that selects the entries of a type, e.g. {@code (objectClass=inetOrgPerson)};</li>
 * <li>{@code <type>-attr-<field>}: the LDAP attribute that a field of the type maps to, e.g. {@code user-attr-username=uid};</li>
 * <li>{@code roleAdmin-}, {@code roleSystemManager-}, {@code roleAppCreator-} with {@code searchFilter}, {@code baseDn},
 * {@code attr-users} and {@code attr-mappedToUserAttr}: the entries that give ROLE_ADMIN, ROLE_SYSTEM_MANAGER, ROLE_APP_CREATOR;</li>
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

    /** The role types and the ids of the roles that their entries give to their users. */
    public static final Map<String, String> ROLES = Map.of(TYPE_ROLE_ADMIN, "ROLE_ADMIN",
            TYPE_ROLE_SYSTEM_MANAGER, "ROLE_SYSTEM_MANAGER", TYPE_ROLE_APP_CREATOR, "ROLE_APP_CREATOR");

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

    /**
     * The entries of a type whose mapped field equals the value (pipes standing for commas), or, with
     * like, contains it; with no value, all entries of the type. A value for an unmapped field: none.
     */
    public static List findByField(Map properties, String type, String field, String value, boolean like, ContextMapper mapper) throws Exception {
        LdapTemplate template = getLdapTemplate(properties, type);
        Object attr = getAttributesMapping(properties, type).get(field);
        boolean hasValue = value != null && !value.isEmpty();
        if (template == null || (hasValue && attr == null)) {
            return new ArrayList();
        }
        AndFilter filter = getSearchFilter(properties, type);
        if (hasValue) {
            value = value.replaceAll("\\|", ",");
            filter.and(like ? new LikeFilter(attr.toString(), "*" + value + "*") : new EqualsFilter(attr.toString(), value));
        }
        return getList(properties, template, filter, mapper);
    }

    /**
     * The {@code <type>-attr-users} values of the entries of a role type (found by its search filter): the
     * {@code <type>-attr-mappedToUserAttr} values of the users that hold the role; empty when not configured.
     */
    public static List<String> getRoleUsers(Map properties, String type) {
        List<String> values = new ArrayList<>();
        Map attr = getAttributesMapping(properties, type);
        if (attr.get("users") != null && attr.get("mappedToUserAttr") != null) {
            try {
                for (Object users : findByField(properties, type, null, null, false, new CustomContextMapper() {
                    public Object mapFromAttributes(Attributes attributes) {
                        return attributes.get(attr.get("users").toString());
                    }
                })) {
                    for (int i = 0; i < ((Attribute) users).size(); i++) {
                        values.add(((Attribute) users).get(i).toString());
                    }
                }
            } catch (Exception e) {
                log(properties, LDAPUtil.class.getName(), "", e);
            }
        }
        return values;
    }

    /** The filter of the users that hold the role (see getRoleUsers); null when none does. */
    public static Filter getRoleFilter(Map properties, String roleId) {
        OrFilter filter = new OrFilter();
        boolean any = false;
        for (String type : ROLES.keySet()) {
            if (ROLES.get(type).equals(roleId)) {
                for (String user : getRoleUsers(properties, type)) {
                    filter.or(new EqualsFilter(value(properties, type + "-" + ATTRIBUTE + "-mappedToUserAttr"), user));
                    any = true;
                }
            }
        }
        return any ? filter : null;
    }

    /** Whether an organization id is unset or the id of the directory's one organization. */
    public static boolean isMockOrganization(Map properties, String organizationId) {
        return organizationId == null || organizationId.isEmpty() || organizationId.equals(getMockOrganization(properties).getId());
    }

    /** The list sorted and paged when any of sort, desc, start and rows is given. */
    public static Collection page(List list, String sort, Boolean desc, Integer start, Integer rows) {
        if (sort == null && desc == null && start == null && rows == null) {
            return list;
        }
        return new PagedList(true, list, sort, desc, start, rows, list.size());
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

    /** The configured LDAP admin account as a user: an administrator whose login hash is the MD5 hash of the configured password. */
    public static User getMockAdminUser(Map properties, String username) {
        User user = new User();
        user.setId(username);
        user.setUsername(username);
        user.setFirstName(username);
        String password = value(properties, "password");
        user.setLoginHash(password != null ? StringUtil.md5Base16(password) : null);
        user.setActive(1);
        Role role = new Role();
        role.setId("ROLE_ADMIN");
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
