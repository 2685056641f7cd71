/*
 * Answers the platform's directory queries from an LDAP directory, passing each one to one of five
 * DAOs built once from the same settings map. User and employment queries scoped to an
 * organization first check its id against the single organization LDAPUtil builds from the
 * settings, and return empty or zero for any other. The user lookups by group, grade or department
 * first confirm that the item exists, then reuse getUsers with only that filter. Organization
 * methods compare against the same built organization, and several totals are counted from unpaged
 * lists.
 */
package org.prinevik.plugin.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * The external directory over LDAP: the directory manager that the platform loads, built from the LDAP
 * settings map (see LDAPUtil) and answering from the LDAP DAOs. An LDAP directory has one organization.
 */
public class DirectoryManagerLDAPImpl implements ExtDirectoryManager, DirectoryManager {

    /**
     * Kept for the organization checks; each DAO gets the same map.
     */
    private Map properties;
    private UserDaoLDAPImpl userDao;
    private EmploymentDaoLDAPImpl employmentDao;
    private DepartmentDaoLDAPImpl departmentDao;
    private GradeDaoLDAPImpl gradeDao;
    private GroupDaoLDAPImpl groupDao;

    public DirectoryManagerLDAPImpl(Map properties) {
        this.properties = properties;
        this.userDao = new UserDaoLDAPImpl(properties);
        this.employmentDao = new EmploymentDaoLDAPImpl(properties);
        this.departmentDao = new DepartmentDaoLDAPImpl(properties);
        this.gradeDao = new GradeDaoLDAPImpl(properties);
        this.groupDao = new GroupDaoLDAPImpl(properties);
    }

    public boolean authenticate(String username, String password) {
        return userDao.authenticate(username, password);
    }

    public User getUserByUsername(String username) {
        return userDao.getUser(username);
    }

    /**
     * Roles come from the mapped user; an unknown username gives null, not an empty collection.
     */
    public Collection<Role> getUserRoles(String username) {
        User user = userDao.getUser(username);
        return user != null ? user.getRoles() : null;
    }

    public Collection<User> getUserList(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        // Unlike getUsers, this runs no organization check: every user matching the filter, paged.
        return users(userDao.getUsers(filterString, null, null, null, null, null, null, sort, desc, start, rows));
    }

    /** The users found; none when the search failed or an id names nothing (the DAO's null). */
    private Collection<User> users(Collection<User> users) {
        // Turns a null from the DAO into an empty list, so callers of the list methods never get
        // null.
        return users != null ? users : new ArrayList<>();
    }

    public Long getTotalUsers() {
        // All filters null gives the unfiltered count.
        return userDao.getTotalUsers(null, null, null, null, null, null, null);
    }

    public Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows) {
        // Any id other than the directory's organization returns none before the DAO runs.
        if (!LDAPUtil.isMockOrganization(properties, organizationId)) {
            return new ArrayList<>();
        }
        return users(userDao.getUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active, sort, desc, start, rows));
    }

    public Long getTotalUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active) {
        if (!LDAPUtil.isMockOrganization(properties, organizationId)) {
            // Matches getUsers: a foreign organization counts 0.
            return 0L;
        }
        return userDao.getTotalUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active);
    }

    public Collection<User> getUserByGroupId(String groupId) {
        // The group must exist first, so an id that names no group gives an empty list; otherwise
        // getUsers runs with only the group filter set.
        return groupDao.getGroup(groupId) == null ? new ArrayList<>() : getUsers(null, null, null, null, groupId, null, null, null, null, null, null);
    }

    public Collection<User> getUserByGradeId(String gradeId) {
        // Same pattern as the group lookup, with the grade filter.
        return gradeDao.getGrade(gradeId) == null ? new ArrayList<>() : getUsers(null, null, null, gradeId, null, null, null, null, null, null, null);
    }

    public Collection<User> getUserByDepartmentId(String departmentId) {
        // Same pattern, with the department filter.
        return departmentDao.getDepartment(departmentId) == null ? new ArrayList<>() : getUsers(null, null, departmentId, null, null, null, null, null, null, null, null);
    }

    public Collection<User> getUserByOrganizationId(String organizationId) {
        // A null id is answered with an empty list before any check or search.
        return organizationId == null ? new ArrayList<>() : getUsers(null, organizationId, null, null, null, null, null, null, null, null, null);
    }

    public Collection<Employment> getEmployments(String filterString, String organizationId, String departmentId, String gradeId,
            String sort, Boolean desc, Integer start, Integer rows) {
        if (!LDAPUtil.isMockOrganization(properties, organizationId)) {
            return new ArrayList<>();
        }
        return employmentDao.getEmployments(filterString, organizationId, departmentId, gradeId, sort, desc, start, rows);
    }

    public Long getTotalEmployments(String filterString, String organizationId, String departmentId, String gradeId) {
        // Counted by fetching every matching employment unpaged.
        return (long) getEmployments(filterString, organizationId, departmentId, gradeId, null, null, null, null).size();
    }

    public Group getGroupById(String groupId) {
        return groupDao.getGroup(groupId);
    }

    public Group getGroupByName(String groupName) {
        return groupDao.getGroupByName(groupName);
    }

    public Collection<Group> getGroupByUsername(String username) {
        // getUser may return null; a null user is not a UserLDAPImpl, so getGroupsByUser then
        // returns an empty list.
        return groupDao.getGroupsByUser(userDao.getUser(username));
    }

    public Collection<Group> getGroupsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        // The organization check happens inside the DAO.
        return groupDao.getGroups(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalGroupsByOrganizationId(String filterString, String organizationId) {
        return groupDao.getTotalGroups(filterString, organizationId);
    }

    public Grade getGradeById(String gradeId) {
        return gradeDao.getGrade(gradeId);
    }

    public Grade getGradeByName(String gradeName) {
        return gradeDao.getGradeByName(gradeName);
    }

    public Collection<Grade> getGradesByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return gradeDao.getGrades(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalGradesByOrganizationId(String filterString, String organizationId) {
        return gradeDao.getTotalGrades(filterString, organizationId);
    }

    public Department getDepartmentById(String departmentId) {
        return departmentDao.getDepartment(departmentId);
    }

    public Department getDepartmentByName(String departmentName) {
        return departmentDao.getDepartmentByName(departmentName);
    }

    public Collection<Department> getDepartmentsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return departmentDao.getDepartments(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalDepartmentnsByOrganizationId(String filterString, String organizationId) {
        return departmentDao.getTotalDepartments(filterString, organizationId);
    }

    public Organization getOrganization(String organizationId) {
        // The one organization built from the settings; the id must match exactly, and an
        // organization with a null id matches nothing.
        Organization organization = LDAPUtil.getMockOrganization(properties);
        return organization.getId() != null && organization.getId().equals(organizationId) ? organization : null;
    }

    public Organization getOrganizationByName(String organizationName) {
        Organization organization = LDAPUtil.getMockOrganization(properties);
        // Exact, case-sensitive comparison of the name.
        return organization.getName() != null && organization.getName().equals(organizationName) ? organization : null;
    }

    public Collection<Organization> getOrganizationsByFilter(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        List<Organization> organizations = new ArrayList<>();
        Organization organization = LDAPUtil.getMockOrganization(properties);
        // With no filter the organization is listed; otherwise it is listed only if its name
        // contains the filter, ignoring case. For example, "office" matches "Head Office" but
        // "branch" does not.
        if (filterString == null || filterString.isEmpty()
                || (organization.getName() != null && organization.getName().toLowerCase().contains(filterString.toLowerCase()))) {
            organizations.add(organization);
        }
        // Paged like the DAO lists, so the result holds at most one organization.
        return LDAPUtil.page(organizations, sort, desc, start, rows);
    }

    public Long getTotalOrganizationsByFilter(String filterString) {
        // Always 0 or 1.
        return (long) getOrganizationsByFilter(filterString, null, null, null, null).size();
    }
}
