// Stand-in for the platform core's user DAO interface.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.directory.model.User;

/**
 * Declares the user operations: lookups, filtered paged lists with matching totals, saves, group
 * membership and condition-based queries.
 */
public interface UserDao {

    User getUserById(String id);

    User getUser(String username);

    Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active);

    Collection<User> getUsersSubordinate(String username, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalUsersSubordinate(String username);

    Boolean addUser(User user);

    Boolean updateUser(User user);

    Boolean deleteUser(String username);

    User getHodByDepartmentId(String departmentId);

    Boolean assignUserToGroup(String userId, String groupId);

    Boolean unassignUserFromGroup(String userId, String groupId);

    Collection<User> findUsers(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);

    Long countUsers(String condition, Object[] params);
}
