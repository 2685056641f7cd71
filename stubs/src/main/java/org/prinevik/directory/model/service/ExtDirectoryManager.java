// Stand-in for the platform core's extended directory manager interface.
package org.prinevik.directory.model.service;

import java.util.Collection;

import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;

public interface ExtDirectoryManager {

    User getUserByUsername(String username);

    Collection<Role> getUserRoles(String username);

    Collection<User> getUserList(String filterString, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalUsers();

    Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active);

    Collection<User> getUserByGroupId(String groupId);

    Collection<User> getUserByGradeId(String gradeId);

    Collection<User> getUserByDepartmentId(String departmentId);

    Collection<User> getUserByOrganizationId(String organizationId);

    Collection<Employment> getEmployments(String filterString, String organizationId, String departmentId, String gradeId,
            String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalEmployments(String filterString, String organizationId, String departmentId, String gradeId);

    Group getGroupById(String groupId);

    Group getGroupByName(String groupName);

    Collection<Group> getGroupByUsername(String username);

    Collection<Group> getGroupsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalGroupsByOrganizationId(String filterString, String organizationId);

    Grade getGradeById(String gradeId);

    Grade getGradeByName(String gradeName);

    Collection<Grade> getGradesByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalGradesByOrganizationId(String filterString, String organizationId);

    Department getDepartmentById(String departmentId);

    Department getDepartmentByName(String departmentName);

    Collection<Department> getDepartmentsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalDepartmentnsByOrganizationId(String filterString, String organizationId);

    Organization getOrganization(String organizationId);

    Organization getOrganizationByName(String organizationName);

    Collection<Organization> getOrganizationsByFilter(String filterString, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalOrganizationsByFilter(String filterString);
}
