// Stand-in for the platform core's directory manager (bean "directoryManager"): the built-in directory,
// and the directory manager that the settings configure.
package org.prinevik.directory.model.service;

import org.prinevik.directory.model.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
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

/**
 * Hands each call on to the configured directory manager, else answers from the built-in directory. The
 * setting {@code directoryManagerImpl} names the directory manager class in use (none, or one that cannot
 * be created: the built-in one); it is created with the map held as JSON in the setting
 * {@code directoryManagerImplProperties} (constructor taking a Map, else the no-argument one).
 */
public class DirectoryManagerProxyImpl extends DirectoryManagerImpl {

    /** The enterprise directory of the plugin pack, one of the platform's own directory managers. */
    static final String SECURE_DIRECTORY_MANAGER = "org.prinevik.plugin.directory.SecureDirectoryManagerImpl";

    private String implKey;
    private Object impl;
    private final DirectoryManagerImpl builtIn;

    public DirectoryManagerProxyImpl(UserDao userDao, GroupDao groupDao, OrganizationDao organizationDao,
            DepartmentDao departmentDao, GradeDao gradeDao) {
        super(userDao, groupDao, organizationDao, departmentDao, gradeDao);
        builtIn = new DirectoryManagerImpl(userDao, groupDao, organizationDao, departmentDao, gradeDao);
    }

    /** The configured directory manager where it answers the calls of the type, else the built-in one. */
    private <T> T dm(Class<T> type) {
        Object configured = getDirectoryManagerImpl();
        return type.cast(configured != this && type.isInstance(configured) ? configured : builtIn);
    }

    private String setting(String property) {
        String value = ((SetupManager) AppUtil.getApplicationContext().getBean("setupManager")).getSettingValue(property);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private boolean isBuiltIn(String className) {
        return className == null || className.equals(DirectoryManagerImpl.class.getName()) || className.equals(getClass().getName());
    }

    /** The configured directory manager, made once for the same settings; this built-in one when none is configured. */
    public synchronized Object getDirectoryManagerImpl() {
        String className = setting("directoryManagerImpl");
        if (isBuiltIn(className)) {
            return this;
        }
        String json = setting("directoryManagerImplProperties");
        String key = className + "\n" + json;
        if (!key.equals(implKey)) {
            Map<String, Object> properties = json != null ? new JSONObject(json).toMap() : new HashMap<String, Object>();
            try {
                Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                try {
                    impl = type.getConstructor(Map.class).newInstance(properties);
                } catch (NoSuchMethodException e) {
                    impl = type.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                LogUtil.error(getClass().getName(), e, "Directory manager " + className + " cannot be created; the built-in one answers");
                impl = this;
            }
            implKey = key;
        }
        return impl;
    }

    /** Whether the configured directory manager is a custom one, not one of the platform's own. */
    public boolean isCustomDirectoryManager() {
        String className = setting("directoryManagerImpl");
        return !isBuiltIn(className) && !SECURE_DIRECTORY_MANAGER.equals(className);
    }

    /** Whether a directory manager other than the built-in one is configured. */
    public boolean isExtended() {
        return getDirectoryManagerImpl() != this;
    }

    public User getUserByUsername(String username) {
        return dm(DirectoryManager.class).getUserByUsername(username);
    }

    public Collection<Role> getUserRoles(String username) {
        return dm(DirectoryManager.class).getUserRoles(username);
    }

    public Collection<User> getUserList(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        return dm(DirectoryManager.class).getUserList(filterString, sort, desc, start, rows);
    }

    public Long getTotalUsers() {
        return dm(DirectoryManager.class).getTotalUsers();
    }

    public Collection<User> getUsers(String filterString, String organizationId, String departmentId, String gradeId, String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows) {
        return dm(ExtDirectoryManager.class).getUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active, sort, desc, start, rows);
    }

    public Long getTotalUsers(String filterString, String organizationId, String departmentId, String gradeId, String groupId, String roleId, String active) {
        return dm(ExtDirectoryManager.class).getTotalUsers(filterString, organizationId, departmentId, gradeId, groupId, roleId, active);
    }

    public Collection<User> getUserByGroupId(String groupId) {
        return dm(ExtDirectoryManager.class).getUserByGroupId(groupId);
    }

    public Collection<User> getUserByGradeId(String gradeId) {
        return dm(ExtDirectoryManager.class).getUserByGradeId(gradeId);
    }

    public Collection<User> getUserByDepartmentId(String departmentId) {
        return dm(ExtDirectoryManager.class).getUserByDepartmentId(departmentId);
    }

    public Collection<User> getUserByOrganizationId(String organizationId) {
        return dm(ExtDirectoryManager.class).getUserByOrganizationId(organizationId);
    }

    public Collection<Employment> getEmployments(String filterString, String organizationId, String departmentId, String gradeId, String sort, Boolean desc, Integer start, Integer rows) {
        return dm(ExtDirectoryManager.class).getEmployments(filterString, organizationId, departmentId, gradeId, sort, desc, start, rows);
    }

    public Long getTotalEmployments(String filterString, String organizationId, String departmentId, String gradeId) {
        return dm(ExtDirectoryManager.class).getTotalEmployments(filterString, organizationId, departmentId, gradeId);
    }

    public Group getGroupById(String groupId) {
        return dm(ExtDirectoryManager.class).getGroupById(groupId);
    }

    public Group getGroupByName(String groupName) {
        return dm(ExtDirectoryManager.class).getGroupByName(groupName);
    }

    public Collection<Group> getGroupByUsername(String username) {
        return dm(ExtDirectoryManager.class).getGroupByUsername(username);
    }

    public Collection<Group> getGroupsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return dm(ExtDirectoryManager.class).getGroupsByOrganizationId(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalGroupsByOrganizationId(String filterString, String organizationId) {
        return dm(ExtDirectoryManager.class).getTotalGroupsByOrganizationId(filterString, organizationId);
    }

    public Grade getGradeById(String gradeId) {
        return dm(ExtDirectoryManager.class).getGradeById(gradeId);
    }

    public Grade getGradeByName(String gradeName) {
        return dm(ExtDirectoryManager.class).getGradeByName(gradeName);
    }

    public Collection<Grade> getGradesByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return dm(ExtDirectoryManager.class).getGradesByOrganizationId(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalGradesByOrganizationId(String filterString, String organizationId) {
        return dm(ExtDirectoryManager.class).getTotalGradesByOrganizationId(filterString, organizationId);
    }

    public Department getDepartmentById(String departmentId) {
        return dm(ExtDirectoryManager.class).getDepartmentById(departmentId);
    }

    public Department getDepartmentByName(String departmentName) {
        return dm(ExtDirectoryManager.class).getDepartmentByName(departmentName);
    }

    public Collection<Department> getDepartmentsByOrganizationId(String filterString, String organizationId, String sort, Boolean desc, Integer start, Integer rows) {
        return dm(ExtDirectoryManager.class).getDepartmentsByOrganizationId(filterString, organizationId, sort, desc, start, rows);
    }

    public Long getTotalDepartmentnsByOrganizationId(String filterString, String organizationId) {
        return dm(ExtDirectoryManager.class).getTotalDepartmentnsByOrganizationId(filterString, organizationId);
    }

    public Organization getOrganization(String organizationId) {
        return dm(ExtDirectoryManager.class).getOrganization(organizationId);
    }

    public Organization getOrganizationByName(String organizationName) {
        return dm(ExtDirectoryManager.class).getOrganizationByName(organizationName);
    }

    public Collection<Organization> getOrganizationsByFilter(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        return dm(ExtDirectoryManager.class).getOrganizationsByFilter(filterString, sort, desc, start, rows);
    }

    public Long getTotalOrganizationsByFilter(String filterString) {
        return dm(ExtDirectoryManager.class).getTotalOrganizationsByFilter(filterString);
    }

    public boolean authenticate(String username, String password) {
        return dm(DirectoryManager.class).authenticate(username, password);
    }
}
