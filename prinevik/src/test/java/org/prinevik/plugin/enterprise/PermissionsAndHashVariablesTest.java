/*
 * Checks two extras against one shared host context and Felix framework. AdminUserviewPermission
 * grants only users who hold ROLE_ADMIN. The #currentUser...# hash variables read the thread's
 * current user, including that user's department ids. Setup registers ExtCurrentUserHashVariable
 * as an OSGi service, adds the departments sales and support, and adds ann as an admin in both
 * departments and bob as a plain user. The user helper is shared with PermissionMenuTest.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewPermission;
import org.prinevik.directory.dao.DepartmentDao;
import org.prinevik.directory.dao.EmploymentDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;

class PermissionsAndHashVariablesTest {

    static GenericApplicationContext context;
    static Felix felix;

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        // The hash variable is registered under its class name with no service properties; the
        // currentUser assertions depend on this registration.
        felix.getBundleContext().registerService(ExtCurrentUserHashVariable.class.getName(), new ExtCurrentUserHashVariable(), null);
        for (String id : new String[] {"sales", "support"}) {
            Department dept = new Department();
            dept.setId(id);
            // Department names are the upper-cased ids, such as SALES, but the tests only read the
            // ids.
            dept.setName(id.toUpperCase());
            context.getBean("departmentDao", DepartmentDao.class).addDepartment(dept);
        }
        User ann = user(context, "ann", "ROLE_ADMIN");
        // The first name is set on the returned user after it has been added; the hash variable
        // test expects Ann.
        ann.setFirstName("Ann");
        user(context, "bob", "ROLE_USER");
        EmploymentDao employments = context.getBean("employmentDao", EmploymentDao.class);
        // With two departments, #currentUser.department.id# yields both ids joined by ';'.
        employments.assignUserToDepartment("ann", "sales");
        employments.assignUserToDepartment("ann", "support");
    }

    /** Adds the user, with the one role, to the directory of the context. */
    static User user(GenericApplicationContext context, String username, String roleId) {
        Role role = new Role();
        role.setId(roleId);
        User user = new User();
        user.setId(username);
        user.setUsername(username);
        user.setRoles(Set.of(role));
        context.getBean("userDao", UserDao.class).addUser(user);
        return user;
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    /**
     * Covers all three cases: an admin, a plain user and no user at all, where a null user is
     * refused.
     */
    @Test
    void adminUserviewPermissionGrantsAdministratorsOnly() {
        UserviewPermission permission = (UserviewPermission) context.getBean("pluginManager", PluginManager.class)
                .getPlugin(AdminUserviewPermission.class.getName());
        UserDao users = context.getBean("userDao", UserDao.class);
        permission.setCurrentUser(users.getUser("ann"));
        assertTrue(permission.isAuthorize());
        permission.setCurrentUser(users.getUser("bob"));
        assertFalse(permission.isAuthorize());
        permission.setCurrentUser(null);
        assertFalse(permission.isAuthorize());
    }

    /**
     * The department ids come back in no fixed order, so they are compared as a set after
     * splitting on ';'. An unknown attribute such as nothing is left as its literal text. Clearing
     * the user in finally keeps ann from leaking into other tests, and once cleared,
     * #currentUser.username# gives an empty string.
     */
    @Test
    void currentUserHashVariableGivesTheUserAndItsEmployment() {
        WorkflowUserManager users = context.getBean("workflowUserManager", WorkflowUserManager.class);
        users.setCurrentThreadUser("ann");
        try {
            assertEquals("Ann ann", AppUtil.processHashVariable("#currentUser.firstName# #currentUser.username#", null, null, null));
            assertEquals(Set.of("sales", "support"), Set.of(AppUtil.processHashVariable("#currentUser.department.id#", null, null, null).split(";")));
            assertEquals("#currentUser.nothing#", AppUtil.processHashVariable("#currentUser.nothing#", null, null, null));
        } finally {
            users.clearCurrentThreadUser();
        }
        assertEquals("", AppUtil.processHashVariable("#currentUser.username#", null, null, null));
    }
}
