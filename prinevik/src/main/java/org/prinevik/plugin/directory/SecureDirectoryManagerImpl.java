/*
 * Joins the platform's built-in directory with any number of LDAP directories configured in a
 * properties map, and answers the directory interfaces over all of them. The built-in directory is
 * always number 0, and LDAP directories follow in the order of their dm keys. List queries ask
 * each directory for its full, unpaged answer, join the answers in number order and then page the
 * joined list; counts are added up; lookups by id or name take the first directory that answers.
 * Sign-in, roles and a user's groups go only to the first directory that holds the username, so a
 * username in the built-in directory hides the same username in an LDAP one.
 */
package org.prinevik.plugin.directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.prinevik.apps.app.service.AppUtil;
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
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.directory.model.service.DirectoryManagerImpl;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.plugin.ldap.DirectoryManagerLDAPImpl;
import org.springframework.context.ApplicationContext;

/**
 * The enterprise directory: the built-in directory (number 0, over the platform's directory DAOs) and the
 * external directories that its properties configure; lists and counts join all of them. Property
 * {@code dm1}, {@code dm2}, ... holds the LDAP settings map of external directory 1, 2, ... (see
 * LDAPUtil); numbering stops at the first one not configured.
 */
public class SecureDirectoryManagerImpl implements DirectoryManager, ExtDirectoryManager {

    /**
     * The list index is the directory number; it is filled only in the constructor and read
     * everywhere else.
     */
    private final List<ExtDirectoryManager> edms = new ArrayList<ExtDirectoryManager>();

    public SecureDirectoryManagerImpl(Map properties) {
        // The application context has to be available at construction, since the built-in
        // directory's DAOs are fetched from it here.
        ApplicationContext ac = AppUtil.getApplicationContext();
        edms.add(new DirectoryManagerImpl((UserDao) ac.getBean("userDao"), (GroupDao) ac.getBean("groupDao"),
                (OrganizationDao) ac.getBean("organizationDao"), (DepartmentDao) ac.getBean("departmentDao"), (GradeDao) ac.getBean("gradeDao")));
        // Numbering stops at the first dm key that is missing or not a map: with dm1 and dm3 set
        // but not dm2, only dm1 is added. With null properties only the built-in directory exists.
        for (int i = 1; properties != null && properties.get("dm" + i) instanceof Map; i++) {
            edms.add(new DirectoryManagerLDAPImpl((Map) properties.get("dm" + i)));
        }
    }

    /** Directory number i: 0 is the built-in one; null when there is no such directory. */
    public ExtDirectoryManager getEdm(int i) {
        return (i >= 0 && i < edms.size()) ? edms.get(i) : null;
    }

    /** The user from the first directory, in number order, that holds the username. */
    public User getUserByUsername(String username) {
        for (ExtDirectoryManager edm : edms) {
            User user = edm.getUserByUsername(username);
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    /** Signs in against the first directory, in number order, that holds the username. */
    public boolean authenticate(String username, String password) {
        for (ExtDirectoryManager edm : edms) {
            // Only the first directory holding the username checks the password; if it rejects it,
            // no other directory is tried, and a holder that is not a DirectoryManager always
            // gives false.
            if (edm.getUserByUsername(username) != null) {
                return edm instanceof DirectoryManager && ((DirectoryManager) edm).authenticate(username, password);
            }
        }
        return false;
    }

    public Collection<Role> getUserRoles(String username) {
        for (ExtDirectoryManager edm : edms) {
            if (edm.getUserByUsername(username) != null) {
                return edm.getUserRoles(username);
            }
        }
        // Null, not an empty collection, when no directory holds the username.
        return null;
    }

    /** The answers of all the directories, in number order (a directory that gives none left out), then paged. */
    private <T> Collection<T> all(Function<ExtDirectoryManager, Collection<T>> query, Integer start, Integer rows) {
        List<T> list = new ArrayList<T>();
        for (ExtDirectoryManager edm : edms) {
            // A null answer is skipped, while an empty one adds nothing.
            Collection<T> part = query.apply(edm);
            if (part != null) {
                list.addAll(part);
            }
        }
        // Paging runs on the joined list. With answers of 3 and 2 entries, start 2 and rows 2:
        // from is 2, the end is min(4, 5) = 4, and entries 2 and 3 are returned. A start past the
        // end is clamped to the size, which gives an empty result, and rows that are null or not
        // positive run to the end. The result is a subList view of the joined list.
        int from = Math.min(start != null ? start : 0, list.size());
        return list.subList(from, rows != null && rows > 0 ? Math.min(from + rows, list.size()) : list.size());
    }

    /** The counts of all the directories added up. */
    private Long sum(Function<ExtDirectoryManager, Long> count) {
        long total = 0;
        for (ExtDirectoryManager edm : edms) {
            Long part = count.apply(edm);
            // A directory that returns a null count adds 0.
            total += part != null ? part : 0;
        }
        return total;
    }

    /** The answer of the first directory, in number order, that has one. */
    private <T> T first(Function<ExtDirectoryManager, T> query) {
        for (ExtDirectoryManager edm : edms) {
            // Directories are asked in number order and the asking stops at the first non-null
            // answer.
            T found = query.apply(edm);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The users of all the directories, in number order, then paged. */
    public Collection<User> getUserList(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        // Each directory gets the sort but no start or rows, so entries are sorted only within
        // each directory's part and the parts stay in number order.
        return all(edm -> edm.getUserList(filterString, sort, desc, null, null), start, rows);
    }

    public Long getTotalUsers() {
        return sum(edm -> edm.getTotalUsers());
    }

    public Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows) {
        // Each directory pages nothing itself, so that all() can page the combined users of every
        // directory.
        return all(edm -> edm.getUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active, sort, desc, null, null), start, rows);
    }

    public Long getTotalUsers(String filterString, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active) {
        return sum(edm -> edm.getTotalUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active));
    }

    public Collection<User> getUserByGroupId(String groupId) {
        // Not paged: the users of the group from every directory, joined.
        return all(edm -> edm.getUserByGroupId(groupId), null, null);
    }

    public Collection<User> getUserByGradeId(String gradeId) {
        return all(edm -> edm.getUserByGradeId(gradeId), null, null);
    }

    public Collection<User> getUserByDepartmentId(String departmentId) {
        return all(edm -> edm.getUserByDepartmentId(departmentId), null, null);
    }

    public Collection<User> getUserByOrganizationId(String organizationId) {
        return all(edm -> edm.getUserByOrganizationId(organizationId), null, null);
    }

    public Collection<Employment> getEmployments(String filterString, String organizationId, String departmentId, String gradeId,
            String sort, Boolean desc, Integer start, Integer rows) {
        return all(edm -> edm.getEmployments(filterString, organizationId, departmentId, gradeId, sort, desc, null, null), start, rows);
    }

    public Long getTotalEmployments(String filterString, String organizationId, String departmentId, String gradeId) {
        return sum(edm -> edm.getTotalEmployments(filterString, organizationId, departmentId, gradeId));
    }

    public Group getGroupById(String groupId) {
        return first(edm -> edm.getGroupById(groupId));
    }

    public Group getGroupByName(String groupName) {
        return first(edm -> edm.getGroupByName(groupName));
    }

    /** The groups of the user in the first directory, in number order, that holds the username. */
    public Collection<Group> getGroupByUsername(String username) {
        // The groups come from the directory that holds the username; if that directory answers
        // null, first moves on to the next directory that also holds the username.
        return first(edm -> edm.getUserByUsername(username) != null ? edm.getGroupByUsername(username) : null);
    }

    public Collection<Group> getGroupsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return all(edm -> edm.getGroupsByOrganizationId(filterString, organizationId, sort, desc, null, null), start, rows);
    }

    public Long getTotalGroupsByOrganizationId(String filterString, String organizationId) {
        return sum(edm -> edm.getTotalGroupsByOrganizationId(filterString, organizationId));
    }

    public Grade getGradeById(String gradeId) {
        // When more than one directory has a grade with this id, the one with the lowest number
        // wins.
        return first(edm -> edm.getGradeById(gradeId));
    }

    public Grade getGradeByName(String gradeName) {
        return first(edm -> edm.getGradeByName(gradeName));
    }

    public Collection<Grade> getGradesByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return all(edm -> edm.getGradesByOrganizationId(filterString, organizationId, sort, desc, null, null), start, rows);
    }

    public Long getTotalGradesByOrganizationId(String filterString, String organizationId) {
        return sum(edm -> edm.getTotalGradesByOrganizationId(filterString, organizationId));
    }

    public Department getDepartmentById(String departmentId) {
        // The first directory in number order that knows the department id answers.
        return first(edm -> edm.getDepartmentById(departmentId));
    }

    public Department getDepartmentByName(String departmentName) {
        return first(edm -> edm.getDepartmentByName(departmentName));
    }

    public Collection<Department> getDepartmentsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return all(edm -> edm.getDepartmentsByOrganizationId(filterString, organizationId, sort, desc, null, null), start, rows);
    }

    public Long getTotalDepartmentnsByOrganizationId(String filterString, String organizationId) {
        return sum(edm -> edm.getTotalDepartmentnsByOrganizationId(filterString, organizationId));
    }

    public Organization getOrganization(String organizationId) {
        // The built-in directory is asked first, then each LDAP directory in turn.
        return first(edm -> edm.getOrganization(organizationId));
    }

    public Organization getOrganizationByName(String organizationName) {
        return first(edm -> edm.getOrganizationByName(organizationName));
    }

    public Collection<Organization> getOrganizationsByFilter(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        // The organizations of every directory are joined, each LDAP directory adding its own
        // answer after the built-in directory's.
        return all(edm -> edm.getOrganizationsByFilter(filterString, sort, desc, null, null), start, rows);
    }

    public Long getTotalOrganizationsByFilter(String filterString) {
        return sum(edm -> edm.getTotalOrganizationsByFilter(filterString));
    }
}
