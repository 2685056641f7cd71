/*
 * Reads users from an LDAP directory for the directory service's UserDao contract: it looks users
 * up, lists and counts them, and checks their logins. Every query follows the same path. An
 * LdapTemplate and the base user search filter come from LDAPUtil, built from the shared
 * properties map. The filter is then narrowed with extra AndFilter terms, and results are mapped
 * into User objects. getFilterOfUsers and getFilterOfUsersSubordinate build the criteria that the
 * list methods and their count methods share, so a list and its total always use the same filter.
 * Methods that would change the directory throw UnsupportedOperationException.
 */
package org.prinevik.plugin.ldap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.PagedList;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.ldap.model.DepartmentLDAPImpl;
import org.prinevik.plugin.ldap.model.DummyAttributeMapper;
import org.prinevik.plugin.ldap.model.GradeLDAPImpl;
import org.prinevik.plugin.ldap.model.GroupLDAPImpl;
import org.prinevik.plugin.ldap.model.UserAttributeMapper;
import org.prinevik.plugin.ldap.model.UserLDAPImpl;
import org.springframework.ldap.core.AuthenticationErrorCallback;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.NotFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.filter.PresentFilter;

/**
 * UserDao implementation using LDAP as datasource.
 */
public class UserDaoLDAPImpl implements UserDao {

    /**
     * Plugin configuration shared by every method and passed on to LDAPUtil and the department,
     * group and grade DAOs; it holds the connection settings, the per-type attribute mappings and
     * keys such as "username" for the configured admin account.
     */
    private Map properties;

   

    /**
     * The map is stored as given, so the configuration in force is whatever the map holds when
     * each call is made.
     */
    public UserDaoLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /**
     * Returns true only if a directory bind with the password succeeds, or if the fallback
     * login-hash check passes; an empty or null username or password, or any exception, gives
     * false.
     */
    public boolean authenticate(String username, String password) {
        boolean valid = false;
        // The thread's context class loader is switched to the plugin's own loader for the LDAP
        // calls and put back in the finally block, so it is restored on the early return and on
        // exceptions too.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            if(username == null || username.isEmpty() ||password == null || password.isEmpty()){
                return false;
            }
            LdapTemplate template = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER, false);

            if (template != null) {
                AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_USER);
                Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);

                // The user filter is narrowed to entries whose mapped username attribute equals
                // the given name; an unmapped "username" makes this line throw, and the catch
                // below turns that into false.
                filter.and(new EqualsFilter(attr.get("username").toString(), username));
                LDAPUtil.debug(properties, this.getClass().getName(), "filter: " + filter.encode());

                // Bind failures go to this callback and are logged at debug level instead of being
                // thrown, so a wrong password just makes authenticate return false.
                AuthenticationErrorCallback authenticationErrorCallback = (Exception ex1) -> {
                    LogUtil.debug(getClass().getName(), "Failed to authenticate user : " + username + ". " + ex1.getMessage());
                };
                // LdapTemplate.authenticate searches from the template base for the single entry
                // that matches the filter and then binds as that entry with the password.
                if (template.authenticate(DistinguishedName.EMPTY_PATH, filter.encode(), password,authenticationErrorCallback)) {
                    LDAPUtil.debug(properties, this.getClass().getName(), "Authentication pass!");
                    valid = true;
                }else{
                    //Maybe it is LDAP admin

                    User user = getUser(username);

                    // Fallback used when the bind fails: getUser may return the mock admin built
                    // from configuration, and its stored login hash is compared with
                    // StringUtil.md5Base16 of the password; a user with no login hash cannot pass
                    // this way.
                    if(user != null && user.getLoginHash() != null && user.getLoginHash().equals(StringUtil.md5Base16(password))){
                         LDAPUtil.debug(properties, this.getClass().getName(), "Authentication pass!");

                            valid = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a failed template lookup or filter build, is logged here
            // and leaves valid false.
            LDAPUtil.debug(properties, this.getClass().getName(), "User:" + username + " not found in LDAP server.");
            LDAPUtil.log(properties,this.getClass().getName(), "User:" + username + " not Found!", ex);
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
        return valid;
    }

    /**
     * The id is treated as a username, so lookup by id and lookup by name take the same path.
     */
    @Override
    public User getUserById(final String id) {
       return getUser(id);
    }

    @Override
    public User getUser(String username) {
        // Returns the single directory entry that matches the username, or the mock admin account
        // when the name equals the configured "username" property, or null otherwise.
        LDAPUtil.debug(properties, this.getClass().getName(), "getUser(username:" + username + ")");
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
            if (ldapTemplate != null) {
                Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
                
                AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_USER);
                
                // Each '|' in the name becomes ',' before matching, so "a|b" searches for "a,b";
                // the reassignment also changes the value that the admin check after the try block
                // compares.
                username = username.replaceAll("\\|", ",");
                filter.and(new EqualsFilter(attr.get("username").toString(), username));

                LDAPUtil.debug(properties, this.getClass().getName(), "filter: " + filter.encode());

                //Read references plugin-global attributes also
                Set<String> searchAttr = new HashSet<>();
                // "*" asks for all user attributes of the entry; the mapped reference attributes
                // below are also requested by name, so they come back even when "*" does not
                // include them.
                searchAttr.add("*");

                // Each of these optional properties names an attribute on the user entry that
                // holds a group, department, grade, role or report-to reference; a blank or
                // missing value adds nothing.
                String group = (String) properties.get(LDAPUtil.TYPE_GROUP + "-" + LDAPUtil.ATTRIBUTE + "-mappedToUserAttr");
                if (group != null && !group.isEmpty()) {
                    searchAttr.add(group);
                }
                String department = (String) properties.get(LDAPUtil.TYPE_DEPARTMENT + "-" + LDAPUtil.ATTRIBUTE + "-mappedToUserAttr");
                if (department != null && !department.isEmpty()) {
                    searchAttr.add(department);
                }
                String grade = (String) properties.get(LDAPUtil.TYPE_GRADE + "-" + LDAPUtil.ATTRIBUTE + "-mappedToUserAttr");
                if (grade != null && !grade.isEmpty()) {
                    searchAttr.add(grade);
                }
                String role = (String) properties.get(LDAPUtil.TYPE_ROLE_ADMIN + "-" + LDAPUtil.ATTRIBUTE + "-mappedToUserAttr");
                if (role != null && !role.isEmpty()) {
                    searchAttr.add(role);
                }

                role = (String) properties.get(LDAPUtil.TYPE_ROLE_SYSTEM_MANAGER + "-" + LDAPUtil.ATTRIBUTE + "-mappedToUserAttr");
                if (role != null && !role.isEmpty()) {
                    searchAttr.add(role);
                }
                role = (String) properties.get(LDAPUtil.TYPE_ROLE_APP_CREATOR + "-" + LDAPUtil.ATTRIBUTE + "-mappedToUserAttr");
                if (role != null && !role.isEmpty()) {
                    searchAttr.add(role);
                }
                
                String reportTo = (String) properties.get(LDAPUtil.TYPE_USER + "-" + LDAPUtil.ATTRIBUTE + "-mappedToReportToAttr");
                if (reportTo != null && !reportTo.isEmpty()) {
                    searchAttr.add(reportTo);
                }

                // Subtree search from the template base, with each hit turned into a User by
                // UserAttributeMapper.
                List<User> users = ldapTemplate.search(DistinguishedName.EMPTY_PATH, filter.encode(),
                        SearchControls.SUBTREE_SCOPE, searchAttr.toArray(new String[0]), new UserAttributeMapper(properties));

                // Exactly one match is required; no match or several matches fall through to the
                // admin check, so an ambiguous name is treated as not found.
                if (users != null && users.size() == 1) {
                    return users.get(0);
                }

            }
        } catch (Exception ex) {
            // Errors are logged and then treated as not found, so the admin fallback is still
            // tried.
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        
        //Not found in LDAP
        if(properties.get("username") != null && username.equals(properties.get("username").toString())){
            //The configured LDAP admin account
              LDAPUtil.debug(properties, this.getClass().getName(), "User:" + username + " is LDAP admin.");

            // The configured bind account may have no user entry under the search base, so a User
            // is built for it from configuration instead.
            return LDAPUtil.getMockAdminUser(properties,username);
            
        }
        
         LDAPUtil.debug(properties, this.getClass().getName(), "User:" + username + " not found in LDAP server.");
        return null;
    }

    /**
     * Returns null when no template is available, when the criteria can match nobody, or on error.
     */
    @Override
    public Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId, 
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
            
            if (ldapTemplate == null) {
                return null;
            }

            List<User> users = null;
            // A null filter means no user can match, so users stays null and the method returns
            // null rather than an empty list.
            AndFilter filter = getFilterOfUsers(properties, filterString, organizationId, departmentId, gradeId, groupId, roleId, active);
            if (filter != null) {
                users = LDAPUtil.getList(properties, ldapTemplate, filter, new UserAttributeMapper(properties));
            }

            // With no sort, order or paging argument at all, the plain list is returned; if any
            // one is given, the whole list is wrapped in a PagedList with its full size as the
            // total.
            if (users == null || (sort == null && desc == null && start == null && rows == null)) {
                return users;
            }

            //return paged list
            return new PagedList(true, users, sort, desc, start, rows, users.size());
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }

        return null;
    }

    /**
     * Counts with the same filter as getUsers, so a list and its total agree; a null filter, no
     * template or an error all give 0.
     */
    @Override
    public Long getTotalUsers(String filterString,  String organizationId, String departmentId, String gradeId, String groupId, String roleId, String active) {
        
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
            
            if (ldapTemplate != null) {
                List users = null;
                AndFilter filter = getFilterOfUsers(properties, filterString, organizationId, departmentId, gradeId, groupId, roleId, active);
                if (filter != null) {
                    // DummyAttributeMapper is used here because only the number of entries is
                    // needed.
                    users = LDAPUtil.getList(properties, ldapTemplate, filter, new DummyAttributeMapper());
                }

                if (users != null) {
                    return Integer.valueOf(users.size()).longValue();
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }

        return 0L;
    }

    /**
     * Builds the base user filter ANDed with one term per given criterion, or returns null when
     * the criteria can match no user, for example an unknown department, group or grade, a
     * reference with no members, an unresolvable role, or active "0" with no active mapping.
     */
    protected AndFilter getFilterOfUsers(Map properties, String filterString, String organizationId, String departmentId, String gradeId, String groupId, String roleId, String active) throws Exception {
       
        Map userAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
           
        AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_USER);
        
        // Free text becomes an OR of substring matches over username and the mapped first name,
        // last name and email; e.g. "ann" gives username=*ann* OR firstName=*ann* and so on. Only
        // the username term gets the '|' to ',' rewrite.
        if (filterString != null && filterString.trim().length() > 0) {
            String tempUsername = filterString.replaceAll("\\|", ",");
            
            OrFilter orFilter = new OrFilter();
            orFilter.or(new LikeFilter(userAttr.get("username").toString(), "*" + tempUsername + "*"));
            if (userAttr.get("firstName") != null) {
                orFilter.or(new LikeFilter(userAttr.get("firstName").toString(), "*" + filterString + "*"));
            }
            if (userAttr.get("lastName") != null) {
                orFilter.or(new LikeFilter(userAttr.get("lastName").toString(), "*" + filterString + "*"));
            }
             
            if (userAttr.get("email") != null) {
                orFilter.or(new LikeFilter(userAttr.get("email").toString(), "*" + filterString + "*"));
            }
            filter.and(orFilter);
        }
        // Two mappings are supported. If the user entry carries a department attribute, users must
        // hold the department's referenced value. Otherwise the department entry lists its
        // members, and users must match one of them.
        if (departmentId != null && !departmentId.isEmpty()) {
            Map deptAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_DEPARTMENT);
            DepartmentDaoLDAPImpl deptDao = new DepartmentDaoLDAPImpl(properties);
            // The department is loaded through its own DAO with the same properties; if it does
            // not exist, no user can match.
            DepartmentLDAPImpl dept = (DepartmentLDAPImpl) deptDao.getDepartment(departmentId);
            if (dept == null) {
                return null;
            }
            if (dept != null) {
                Filter deptFilter = null;
                if (userAttr.get("departments") != null && userAttr.get("mappedToDepartmentAttr") != null) {
                    // The department's attribute named by mappedToDepartmentAttr supplies the
                    // value; e.g. if that attribute of the department is "cn" with value "Sales",
                    // users must have departments=Sales.
                    deptFilter = new EqualsFilter(userAttr.get("departments").toString(), dept.getAttributes().get(userAttr.get("mappedToDepartmentAttr").toString()).get().toString());
                    
                } else if (deptAttr.get("users") != null && deptAttr.get("mappedToUserAttr") != null) {
                    
                    // Member-list mapping: each value of the department's users attribute becomes
                    // an equality term on the user attribute named by mappedToUserAttr, e.g.
                    // members u1 and u2 give (|(uid=u1)(uid=u2)) when that attribute is uid.
                    Attribute users = dept.getAttributes().get(deptAttr.get("users").toString());
                    if (users != null && users.size() > 0) {
                        OrFilter orFilter = new OrFilter();
                        for (int i = 0; i < users.size(); i++) {
                            orFilter.or(new EqualsFilter(deptAttr.get("mappedToUserAttr").toString(), users.get(i).toString()));
                        }
                        deptFilter = orFilter;
                    } else {
                        // A department with no listed members can match no user, so the whole
                        // filter is dropped.
                        return null;
                    }
                }
                
                filter.and(deptFilter);
            }
        }
        
        // Same two mapping strategies as for departments, applied to the group's entry and its
        // member list.
        if (groupId != null && !groupId.isEmpty()) {
            Map groupAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GROUP);
            GroupDaoLDAPImpl groupDao = new GroupDaoLDAPImpl(properties);
            
            GroupLDAPImpl group = (GroupLDAPImpl) groupDao.getGroup(groupId);
            if (group == null) {
                return null;
            }
            if (group != null) {
                Filter groupFilter = null;
                
                if (userAttr.get("groups") != null && userAttr.get("mappedToGroupAttr") != null) {
                    
                    groupFilter = new EqualsFilter(userAttr.get("groups").toString(), group.getAttributes().get(userAttr.get("mappedToGroupAttr").toString()).get().toString());
                    
                } else if (groupAttr.get("users") != null && groupAttr.get("mappedToUserAttr") != null) {
                    
                    Attribute users = group.getAttributes().get(groupAttr.get("users").toString());
                    if (users != null && users.size() > 0) {
                        OrFilter orFilter = new OrFilter();
                        for (int i = 0; i < users.size(); i++) {
                            orFilter.or(new EqualsFilter(groupAttr.get("mappedToUserAttr").toString(), users.get(i).toString()));
                        }
                        groupFilter = orFilter;
                    } else {
                        return null;
                    }
                }
                
                filter.and(groupFilter);
            }
        }
        
        // Same two mapping strategies again, applied to the grade's entry.
        if (gradeId != null && !gradeId.isEmpty()) {
            Map gradeAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GRADE);
            GradeDaoLDAPImpl gradeDao = new GradeDaoLDAPImpl(properties);
            GradeLDAPImpl grade = (GradeLDAPImpl) gradeDao.getGrade(gradeId);
            if (grade == null) {
                return null;
            }
            
            if (grade != null) {
                Filter gradeFilter = null;
                
                if (userAttr.get("grade") != null && userAttr.get("mappedToGradeAttr") != null) {
                    
                    gradeFilter = new EqualsFilter(userAttr.get("grade").toString(), grade.getAttributes().get(userAttr.get("mappedToGradeAttr").toString()).get().toString());
                    
                } else if (gradeAttr.get("users") != null && gradeAttr.get("mappedToUserAttr") != null) {
                    
                    Attribute users = grade.getAttributes().get(gradeAttr.get("users").toString());
                    if (users != null && users.size() > 0) {
                        OrFilter orFilter = new OrFilter();
                        for (int i = 0; i < users.size(); i++) {
                            orFilter.or(new EqualsFilter(gradeAttr.get("mappedToUserAttr").toString(), users.get(i).toString()));
                        }
                        gradeFilter = orFilter;
                    } else {
                        return null;
                    }
                }
                
                filter.and(gradeFilter);
            }
        }
        
        if ("0".equals(active) && userAttr.get("active") == null) {
            // with no active mapping every user is active
            return null;
        }
        // For any non-empty active value other than "0", only active users are kept; for "0" the
        // same test is negated, so an entry with the attribute set to, say, "false" is kept.
        if (active != null && !active.isEmpty() && userAttr.get("active") != null) {
            String activeAttr = userAttr.get("active").toString();
            // active as EmploymentAttributeMapper reads it: no attribute, "1" or "true"
            Filter activeFilter = new OrFilter().or(new NotFilter(new PresentFilter(activeAttr))).or(new EqualsFilter(activeAttr, "1")).or(new EqualsFilter(activeAttr, "true"));
            filter.and("0".equals(active) ? new NotFilter(activeFilter) : activeFilter);
        }
        // ROLE_USER adds no term, so every user matches it; other roles are turned into a filter
        // by LDAPUtil, and a null result means no user has the role.
        if (roleId != null && !roleId.isEmpty() && !"ROLE_USER".equals(roleId)) {
            Filter roleFilter = LDAPUtil.getRoleFilter(properties, roleId);
            if (roleFilter == null) {
                return null;
            }
            filter.and(roleFilter);
        }

        LDAPUtil.debug(properties, this.getClass().getName(), "filter: " + filter.encode());
        
        return filter;
    }
    
    /**
     * Lists the users who report to the given user, with the same null and paging rules as
     * getUsers.
     */
    @Override
    public Collection<User> getUsersSubordinate(String username, String sort, Boolean desc, Integer start, Integer rows) {
        
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
            if (ldapTemplate == null) {
                return null;
            }
            List<User> users = null;
            AndFilter filter = getFilterOfUsersSubordinate(properties, username);
            // A null filter here means the report-to mapping is not configured or the username is
            // blank; null is returned instead of an empty list.
            if (filter == null) {
                return null;
            }

            users = LDAPUtil.getList(properties, ldapTemplate, filter, new UserAttributeMapper(properties));

            // The PagedList wrapping follows the same rule as in getUsers: it applies only when at
            // least one sort or paging argument is given.
            if (users == null || (sort == null && desc == null && start == null && rows == null)) {
                return users;
            }

            //return paged list
            return new PagedList(true, users, sort, desc, start, rows, users.size());
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }
        return null;
    }

    /**
     * Counts subordinates with the filter that getUsersSubordinate uses; if there is no filter, no
     * template or an error, the count is 0.
     */
    @Override
    public Long getTotalUsersSubordinate(String username) {
        try {
            LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
            if (ldapTemplate != null) {
                List users = null;
                AndFilter filter = getFilterOfUsersSubordinate(properties, username);
                
                if (filter != null) {
                    users = LDAPUtil.getList(properties, ldapTemplate, filter, new DummyAttributeMapper());
                    if (users != null) {
                        return Integer.valueOf(users.size()).longValue();
                    }
                }
            }
        } catch (Exception ex) {
            LDAPUtil.log(properties, this.getClass().getName(), "", ex);
        }

        return 0L;
    }

    /**
     * Filter for users whose reportTo attribute equals the manager's own value of the attribute
     * named by mappedToReportToAttr; it stays null unless the username and both mappings are
     * present.
     */
    protected AndFilter getFilterOfUsersSubordinate(Map properties, String username) throws Exception {
        Map userAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
        
        AndFilter filter = null;
        if (username != null && !username.isEmpty() && userAttr.get("reportTo") != null && userAttr.get("mappedToReportToAttr") != null) {
            filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_USER);

            // The manager is read through getUser, so the same '|' rewrite, single-match rule and
            // admin fallback apply; if the lookup returns null, the next line throws and the
            // caller logs the error.
            UserLDAPImpl user = (UserLDAPImpl)getUser(username);
             filter.and(new EqualsFilter(userAttr.get("reportTo").toString(), user.getAttributes().get(userAttr.get("mappedToReportToAttr").toString()).get().toString()));
        }
        return filter;
    }

  

    /**
     * This and the following members that change users or group membership, or that run other
     * queries, are not provided by this DAO; each one throws UnsupportedOperationException.
     */
    @Override
    public Boolean addUser(User user) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Boolean updateUser(User user) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Boolean deleteUser(String username) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Boolean assignUserToGroup(String userId, String groupId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Boolean unassignUserFromGroup(String userId, String groupId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The head of a department is not resolved through LDAP; a call to this method always throws.
     */
    public User getHodByDepartmentId(String departmentId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

   

    /**
     * Listing users outside a group is not provided here; this method and its count method both
     * throw.
     */
    public Collection<User> getUsersNotInGroup(String filterString, String groupId, String sort, Boolean desc, Integer start, Integer rows) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Long getTotalUsersNotInGroup(String filterString, String groupId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Free-form conditions have no LDAP translation here, so this method and countUsers both
     * throw.
     */
    @Override
    public Collection<User> findUsers(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Long countUsers(String condition, Object[] params) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
   
   

}
