/*
 * Tests the directory user form binder, which stores, loads and deletes directory objects of a
 * type chosen by its type property: organizations, departments, grades, groups and users. One test
 * builds an organization chart and a user reporting to a department head, reads the user back
 * through a form field mapping, and deletes it. The other checks that the web service returning a
 * type's mapping form answers admins only. The context and directory manager are created once and
 * shared by both tests.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class DirectoryUserFormBinderTest {

    static GenericApplicationContext context;
    static ExtDirectoryManager directory;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        directory = context.getBean("directoryManager", ExtDirectoryManager.class);
    }

    /** The binder as a form holds it: a directory object type and its field mapping. */
    static DirectoryUserFormBinder binder(String type, Map<String, String> mapping) {
        // The type property is a map whose className holds the object type word and whose
        // properties hold the field mapping from a directory field name to the form field that
        // carries it.
        DirectoryUserFormBinder binder = (DirectoryUserFormBinder) context.getBean("pluginManager", PluginManager.class)
                .getPlugin(DirectoryUserFormBinder.class.getName());
        Map<String, Object> typeProperty = new HashMap<String, Object>();
        typeProperty.put("className", type);
        typeProperty.put("properties", mapping);
        binder.setProperty("type", typeProperty);
        return binder;
    }

    /**
     * Builds a single-row set from key, value pairs; an odd count throws on the last key.
     */
    static FormRowSet rows(String... keyValues) {
        FormRow row = new FormRow();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.setProperty(keyValues[i], keyValues[i + 1]);
        }
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        return rows;
    }

    @Test
    void aFormEditsADirectoryUserWithItsOrganizationChart() {
        // The organization is stored first because the department, grade and group rows name it in
        // their organization field.
        binder("organization", Map.of()).store(new HiddenField(), rows("organizationId", "acme", "organizationName", "Acme"), new FormData());
        binder("department", Map.of()).store(new HiddenField(), rows("departmentId", "sales", "departmentName", "Sales", "organization", "acme"), new FormData());
        binder("grade", Map.of()).store(new HiddenField(), rows("gradeId", "g1", "gradeName", "Senior", "organization", "acme"), new FormData());
        binder("group", Map.of()).store(new HiddenField(), rows("groupId", "team", "groupName", "Team", "organization", "acme"), new FormData());
        DirectoryUserFormBinder users = binder("user", Map.of("firstName", "given"));
        // The password is submitted in SecurityUtil's encrypted form, the roles include one that
        // does not exist, and isHod 1 makes this user the head of the department.
        users.store(new HiddenField(), rows("username", "boss", "password", SecurityUtil.encrypt("pw1"), "organization", "acme",
                "department", "sales", "isHod", "1", "userRoles", "ROLE_ADMIN;NO_SUCH_ROLE"), new FormData());
        // With firstName mapped to given, the user's first name is taken from the given field, and
        // reportTo names the head user stored above.
        users.store(new HiddenField(), rows("username", "ann", "given", "Ann", "email", "ann@example.com", "active", "1",
                "userRoles", "ROLE_USER", "groups", "team", "organization", "acme", "department", "sales", "grade", "g1",
                "startDate", "2026-01-05", "reportTo", "boss"), new FormData());

        User boss = directory.getUserByUsername("boss");
        // The stored password is expected to be the md5 hex of the plain text, and the unknown
        // role is dropped, leaving only ROLE_ADMIN.
        assertEquals(StringUtil.md5Base16("pw1"), boss.getPassword());
        assertEquals(Set.of("ROLE_ADMIN"), Set.of(boss.getRoles().stream().map(Role::getId).toArray()));
        // The head recorded for the department is expected to be the user stored with isHod 1.
        assertEquals("boss", context.getBean("userDao", UserDao.class).getHodByDepartmentId("sales").getUsername());

        FormRow ann = users.load(new HiddenField(), "ann", new FormData()).get(0);
        // Loading maps firstName back onto given, so the row holds the value under the form's
        // field name.
        assertEquals("Ann", ann.getProperty("given"));
        assertEquals("1", ann.getProperty("active"));
        // Multi-valued fields come back with a semicolon after each value, including the last.
        assertEquals("ROLE_USER;", ann.getProperty("userRoles"));
        assertEquals("team;", ann.getProperty("groups"));
        // isHod loads as 0 for a user stored without it, and reportTo holds the head user's
        // username.
        assertEquals("acme sales g1 0 2026-01-05 boss", String.join(" ", ann.getProperty("organization"), ann.getProperty("department"),
                ann.getProperty("grade"), ann.getProperty("isHod"), ann.getProperty("startDate"), ann.getProperty("reportTo")));
        // A department loads by its id, with its name in departmentName.
        assertEquals("Sales", binder("department", Map.of()).load(new HiddenField(), "sales", new FormData()).get(0).getProperty("departmentName"));

        // Deletion is given a row whose id field holds the username, and afterwards the user can
        // no longer be found.
        users.delete(new HiddenField(), rows("id", "ann"), new FormData(), false, false, false, false);
        assertNull(directory.getUserByUsername("ann"));
    }

    @Test
    void theFieldMappingFormIsServedToAdminsOnly() throws Exception {
        // An admin user is stored first so the second half of the test can run as that user.
        binder("user", Map.of()).store(new HiddenField(), rows("username", "admin", "userRoles", "ROLE_ADMIN"), new FormData());
        DirectoryUserFormBinder binder = binder("user", Map.of());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("action", "getJson");
        // getJson with value grade asks for the mapping form of the grade type.
        request.setParameter("value", "grade");
        MockHttpServletResponse response = new MockHttpServletResponse();
        binder.webService(request, response);
        // Without a current user the request is refused with 401.
        assertEquals(401, response.getStatus());

        WorkflowUserManager users = context.getBean("workflowUserManager", WorkflowUserManager.class);
        users.setCurrentThreadUser("admin");
        try {
            response = new MockHttpServletResponse();
            binder.webService(request, response);
            // The grade form is expected to name the gradeName field.
            assertTrue(response.getContentAsString().contains("\"gradeName\""));
            request.setParameter("value", "nonsense");
            response = new MockHttpServletResponse();
            binder.webService(request, response);
            // An unknown type still gets a form, one that contains useGridForOrgChart.
            assertTrue(response.getContentAsString().contains("\"useGridForOrgChart\""));
        } finally {
            // Clearing the user in finally keeps it off the thread for the other test.
            users.clearCurrentThreadUser();
        }
    }
}
