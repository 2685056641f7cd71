// Stand-in for the platform core's directory manager (bean "directoryManager"): the built-in directory,
// and the directory manager that the settings configure.
package org.prinevik.directory.model.service;

import org.prinevik.directory.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.dao.DepartmentDao;
import org.prinevik.directory.dao.GradeDao;
import org.prinevik.directory.dao.GroupDao;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.dao.UserDao;

/**
 * Answers from the built-in directory. The setting {@code directoryManagerImpl} names the directory
 * manager class in use (none: the built-in one); it is created with the map held as JSON in the setting
 * {@code directoryManagerImplProperties} (constructor taking a Map, else the no-argument one).
 */
public class DirectoryManagerProxyImpl extends DirectoryManagerImpl {

    /** The enterprise directory of the plugin pack, one of the platform's own directory managers. */
    static final String SECURE_DIRECTORY_MANAGER = "org.prinevik.plugin.directory.SecureDirectoryManagerImpl";

    private String implKey;
    private Object impl;

    public DirectoryManagerProxyImpl(UserDao userDao, GroupDao groupDao, OrganizationDao organizationDao,
            DepartmentDao departmentDao, GradeDao gradeDao) {
        super(userDao, groupDao, organizationDao, departmentDao, gradeDao);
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
                throw new IllegalStateException("Directory manager " + className + " cannot be created", e);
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
}
