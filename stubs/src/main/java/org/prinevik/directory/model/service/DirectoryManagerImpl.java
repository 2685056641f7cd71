// Stand-in for the platform core's built-in directory manager, answering from the directory DAOs.
package org.prinevik.directory.model.service;

import java.util.Collection;
import java.util.stream.Collectors;

import org.prinevik.directory.dao.DepartmentDao;
import org.prinevik.directory.dao.GradeDao;
import org.prinevik.directory.dao.GroupDao;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;

public class DirectoryManagerImpl implements ExtDirectoryManager, DirectoryManager {

    private final UserDao userDao;
    private final GroupDao groupDao;
    private final OrganizationDao organizationDao;
    private final DepartmentDao departmentDao;
    private final GradeDao gradeDao;

    public DirectoryManagerImpl(UserDao userDao, GroupDao groupDao, OrganizationDao organizationDao,
            DepartmentDao departmentDao, GradeDao gradeDao) {
        this.userDao = userDao;
        this.groupDao = groupDao;
        this.organizationDao = organizationDao;
        this.departmentDao = departmentDao;
        this.gradeDao = gradeDao;
    }

    public User getUserByUsername(String username) {
        return userDao.getUser(username);
    }

    public Collection<Role> getUserRoles(String username) {
        User user = userDao.getUser(username);
        return user != null ? user.getRoles() : null;
    }

    public Collection<User> getUserList(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        return userDao.getUsers(filterString, null, null, null, null, null, null, sort, desc, start, rows);
    }

    public Long getTotalUsers() {
        return userDao.getTotalUsers(null, null, null, null, null, null, null);
    }

    public Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows) {
        return userDao.getUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active, sort, desc, start, rows);
    }

    public Long getTotalUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active) {
        return userDao.getTotalUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active);
    }

    public Collection<User> getUserByGroupId(String groupId) {
        return userDao.getUsers(null, null, null, null, groupId, null, null, null, null, null, null);
    }

    public Collection<User> getUserByGradeId(String gradeId) {
        return userDao.getUsers(null, null, null, gradeId, null, null, null, null, null, null, null);
    }

    public Collection<User> getUserByDepartmentId(String departmentId) {
        return userDao.getUsers(null, null, departmentId, null, null, null, null, null, null, null, null);
    }

    public Collection<User> getUserByOrganizationId(String organizationId) {
        return userDao.getUsers(null, organizationId, null, null, null, null, null, null, null, null, null);
    }

    private Collection<Employment> employments(String filterString, String organizationId, String departmentId, String gradeId) {
        return userDao.getUsers(filterString, organizationId, departmentId, gradeId, null, null, null, null, null, null, null).stream()
                .flatMap(u -> u.getEmployments().stream())
                .filter(e -> (organizationId == null || organizationId.equals(e.getOrganizationId()))
                        && (departmentId == null || departmentId.equals(e.getDepartmentId()))
                        && (gradeId == null || gradeId.equals(e.getGradeId())))
                .collect(Collectors.toList());
    }

    public Collection<Employment> getEmployments(String filterString, String organizationId, String departmentId, String gradeId,
            String sort, Boolean desc, Integer start, Integer rows) {
        java.util.List<Employment> list = new java.util.ArrayList<Employment>(employments(filterString, organizationId, departmentId, gradeId));
        int from = Math.min(start != null ? start : 0, list.size());
        return list.subList(from, rows != null && rows > 0 ? Math.min(from + rows, list.size()) : list.size());
    }

    public Long getTotalEmployments(String filterString, String organizationId, String departmentId, String gradeId) {
        return (long) employments(filterString, organizationId, departmentId, gradeId).size();
    }

    public Group getGroupById(String groupId) {
        return groupDao.getGroup(groupId);
    }

    public Group getGroupByName(String groupName) {
        return groupDao.getGroupByName(groupName);
    }

    public Collection<Group> getGroupByUsername(String username) {
        User user = userDao.getUser(username);
        return user != null ? user.getGroups() : null;
    }

    public Collection<Group> getGroupsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return groupDao.getGroupsByOrganizationId(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalGroupsByOrganizationId(String filterString, String organizationId) {
        return groupDao.getTotalGroupsByOrganizationId(filterString, organizationId);
    }

    public Long getTotalGroups() {
        return groupDao.getTotalGroupsByOrganizationId(null, null);
    }

    public Grade getGradeById(String gradeId) {
        return gradeDao.getGrade(gradeId);
    }

    public Grade getGradeByName(String gradeName) {
        return gradeDao.getGradeByName(gradeName);
    }

    public Collection<Grade> getGradesByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return gradeDao.getGradesByOrganizationId(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalGradesByOrganizationId(String filterString, String organizationId) {
        return gradeDao.getTotalGradesByOrganizationId(filterString, organizationId);
    }

    public Department getDepartmentById(String departmentId) {
        return departmentDao.getDepartment(departmentId);
    }

    public Department getDepartmentByName(String departmentName) {
        return departmentDao.getDepartmentByName(departmentName);
    }

    public Collection<Department> getDepartmentsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return departmentDao.getDepartmentsByOrganizationId(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalDepartmentnsByOrganizationId(String filterString, String organizationId) {
        return departmentDao.getTotalDepartmentsByOrganizationId(filterString, organizationId);
    }

    public Organization getOrganization(String organizationId) {
        return organizationDao.getOrganization(organizationId);
    }

    public Organization getOrganizationByName(String organizationName) {
        return organizationDao.getOrganizationByName(organizationName);
    }

    public Collection<Organization> getOrganizationsByFilter(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        return organizationDao.getOrganizationsByFilter(filterString, sort, desc, start, rows);
    }

    public Long getTotalOrganizationsByFilter(String filterString) {
        return organizationDao.getTotalOrganizationsByFilter(filterString);
    }

    /** An active user whose stored password is the given one, encrypted as the user security (else MD5) does. */
    public boolean authenticate(String username, String password) {
        User user = getUserByUsername(username);
        if (user == null || password == null || user.getPassword() == null || Integer.valueOf(0).equals(user.getActive())) {
            return false;
        }
        UserSecurity us = DirectoryUtil.getUserSecurity();
        String encrypted = us != null ? us.encryptPassword(username, password) : org.prinevik.commons.util.StringUtil.md5Base16(password);
        return user.getPassword().equals(encrypted);
    }
}
