// Stand-in for the platform core's user DAO: users kept in memory, with their groups and employments.
package org.prinevik.directory.dao;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.EmploymentReportTo;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;

/**
 * Users sit in a DirectoryStore keyed by id; getUser matches the username ignoring case, and
 * deleteUser removes by that match. List filters ask, for each given organization, department or
 * grade id, for some employment holding it, plus group and role membership and a text match on
 * active. Subordinates are users with an employment reporting to an employment of the named
 * username, compared case-sensitively. Group assignment and removal update both the user's and the
 * group's sets. findUsers and countUsers accept only "where e.property = ?" with one parameter,
 * compared as text, else throw IllegalArgumentException.
 */
public class UserDaoImpl implements UserDao {

    /** The conditions the stand-in answers: one property compared with one parameter. */
    private static final Pattern CONDITION = Pattern.compile("(?i)\\s*where\\s+e\\.(\\w+)\\s*=\\s*\\?\\s*");

    final DirectoryStore<User> store = new DirectoryStore<User>(User::getId);
    private final GroupDao groupDao;
    private final DepartmentDao departmentDao;

    public UserDaoImpl(GroupDao groupDao, DepartmentDao departmentDao) {
        this.groupDao = groupDao;
        this.departmentDao = departmentDao;
    }

    public User getUserById(String id) {
        return store.get(id);
    }

    public User getUser(String username) {
        return store.find(u -> username != null && username.equalsIgnoreCase(u.getUsername()));
    }

    private static boolean employed(User user, Predicate<Employment> match) {
        return user.getEmployments() != null && user.getEmployments().stream().anyMatch(match);
    }

    private static Predicate<User> filter(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active) {
        return u -> DirectoryStore.matches(u, filterString, "id", "username", "firstName", "lastName", "email")
                && (organizationId == null || employed(u, e -> organizationId.equals(e.getOrganizationId())))
                && (departmentId == null || employed(u, e -> departmentId.equals(e.getDepartmentId())))
                && (gradeId == null || employed(u, e -> gradeId.equals(e.getGradeId())))
                && (groupId == null || (u.getGroups() != null && u.getGroups().stream().anyMatch(g -> groupId.equals(g.getId()))))
                && (roleId == null || (u.getRoles() != null && u.getRoles().stream().map(Role::getId).anyMatch(roleId::equals)))
                && DirectoryStore.is(u, "active", active);
    }

    public Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows) {
        return store.list(filter(filterString, organizationId, departmentId, gradeId, groupId, roleId, active), sort, desc, start, rows);
    }

    public Long getTotalUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active) {
        return store.count(filter(filterString, organizationId, departmentId, gradeId, groupId, roleId, active));
    }

    /** Users whose employment reports to one of the named user's employments. */
    private Predicate<User> subordinateOf(String username) {
        return u -> employed(u, e -> {
            EmploymentReportTo reportTo = e.getEmploymentReportTo();
            return reportTo != null && reportTo.getReportTo() != null && reportTo.getReportTo().getUser() != null
                    && username != null && username.equals(reportTo.getReportTo().getUser().getUsername());
        });
    }

    public Collection<User> getUsersSubordinate(String username, String sort, Boolean desc, Integer start, Integer rows) {
        return store.list(subordinateOf(username), sort, desc, start, rows);
    }

    public Long getTotalUsersSubordinate(String username) {
        return store.count(subordinateOf(username));
    }

    public Boolean addUser(User user) {
        return store.add(user);
    }

    public Boolean updateUser(User user) {
        return store.update(user);
    }

    public Boolean deleteUser(String username) {
        User user = getUser(username);
        return user != null && store.delete(user.getId());
    }

    public User getHodByDepartmentId(String departmentId) {
        Department department = departmentDao.getDepartment(departmentId);
        return department != null && department.getHod() != null ? department.getHod().getUser() : null;
    }

    public Boolean assignUserToGroup(String userId, String groupId) {
        User user = store.get(userId);
        Group group = groupDao.getGroup(groupId);
        if (user == null || group == null) {
            return false;
        }
        if (user.getGroups() == null) {
            user.setGroups(new HashSet<Group>());
        }
        if (group.getUsers() == null) {
            group.setUsers(new HashSet<User>());
        }
        group.getUsers().add(user);
        return user.getGroups().add(group);
    }

    public Boolean unassignUserFromGroup(String userId, String groupId) {
        User user = store.get(userId);
        Group group = groupDao.getGroup(groupId);
        if (group != null && group.getUsers() != null) {
            group.getUsers().removeIf(u -> u.getId().equals(userId));
        }
        return user != null && user.getGroups() != null && user.getGroups().removeIf(g -> g.getId().equals(groupId));
    }

    private static Predicate<User> condition(String condition, Object[] params) {
        Matcher m = CONDITION.matcher(condition != null ? condition : "");
        if (!m.matches() || params == null || params.length != 1) {
            throw new IllegalArgumentException("Condition not supported: " + condition);
        }
        String property = m.group(1);
        return u -> String.valueOf(params[0]).equals(DirectoryStore.property(u, property));
    }

    public Collection<User> findUsers(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        return store.list(condition(condition, params), sort, desc, start, rows);
    }

    public Long countUsers(String condition, Object[] params) {
        return store.count(condition(condition, params));
    }
}
