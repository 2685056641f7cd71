/*
 * Tests directory-backed form plugins obtained from the platform's plugin manager. One is an
 * options binder of organizations. The other is a validator that refuses usernames, emails and
 * group or organization values that are malformed or already in use, and that also serves a web
 * service of field choices. A context is created once and seeded with three organizations, one
 * group and one admin user with an email, and every test reads this data.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormValidator;
import org.prinevik.directory.dao.GroupDao;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class DirectoryFormPluginsTest {

    static GenericApplicationContext context;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        OrganizationDao orgDao = context.getBean("organizationDao", OrganizationDao.class);
        // Added out of name order, with o3 having no name, so the sorting test can see where a
        // null name goes.
        for (String[] o : new String[][] {{"o2", "Zeta"}, {"o1", "Alpha"}, {"o3", null}}) {
            Organization org = new Organization();
            org.setId(o[0]);
            org.setName(o[1]);
            orgDao.addOrganization(org);
        }
        Group group = new Group();
        group.setId("g1");
        group.setName("Sales");
        context.getBean("groupDao", GroupDao.class).addGroup(group);
        Role admin = new Role();
        admin.setId("ROLE_ADMIN");
        User user = new User();
        user.setId("ann");
        user.setUsername("ann");
        user.setEmail("ann@example.com");
        user.setRoles(Set.of(admin));
        context.getBean("userDao", UserDao.class).addUser(user);
    }

    /**
     * Looks the plugin up by class name through the plugin manager; callers cast the result to the
     * type they configure.
     */
    static Object plugin(Class<?> type) {
        return context.getBean("pluginManager", PluginManager.class).getPlugin(type.getName());
    }

    @Test
    void organizationOptionsBinderListsOrganizationsByName() {
        OrganizationOptionsBinder binder = (OrganizationOptionsBinder) plugin(OrganizationOptionsBinder.class);
        binder.setProperty("addEmptyOption", "true");
        binder.setProperty("emptyLabel", "-");
        // With an empty option labelled "-", the expected order is the empty option first, then
        // o3, whose null name becomes an empty label and sorts before Alpha and Zeta.
        FormRowSet options = binder.load(new HiddenField(), null, new FormData());
        assertEquals(List.of("=-", "o3=", "o1=Alpha", "o2=Zeta"), options.stream()
                .map(r -> r.getProperty("value") + "=" + r.getProperty("label")).collect(Collectors.toList()));
    }

    static String validate(String type, String field, String value) {
        FormValidator validator = (FormValidator) plugin(DirectoryUserExistValidator.class);
        validator.setProperty("type", type);
        validator.setProperty("field", field);
        validator.setProperty("emptyMsg", "empty");
        validator.setProperty("errorMsg", "taken");
        Element element = new HiddenField();
        element.setProperty("id", "f");
        FormData data = new FormData();
        // A null value stands for nothing submitted and is passed as an empty array, which the
        // validator is expected to report with emptyMsg.
        boolean valid = validator.validate(element, data, value != null ? new String[] {value} : new String[0]);
        // Each call checks that the returned flag agrees with whether any form error was recorded.
        assertEquals(valid, data.getFormErrors().isEmpty());
        // Errors are keyed by the element id f.
        return valid ? "ok" : data.getFormErrors().get("f");
    }

    @Test
    void directoryUserExistValidatorRefusesEmptyOrUsedValues() {
        // An empty type and field check usernames; field email checks emails, and type group or
        // organization checks that object's id or name, each against the seeded data.
        assertEquals("empty", validate("", "", null));
        assertEquals("taken", validate("", "", "ann"));
        assertEquals("ok", validate("", "", "bob"));
        assertEquals("taken", validate("", "email", "ann@example.com"));
        assertEquals("ok", validate("", "email", "bob@example.com"));
        assertEquals("taken", validate("group", "id", "g1"));
        assertEquals("taken", validate("group", "name", "Sales"));
        assertEquals("ok", validate("group", "name", "Support"));
        assertEquals("taken", validate("organization", "name", "Alpha"));
    }

    @Test
    void directoryUserExistValidatorChecksTheFormatFirst() {
        // Malformed values get a format message instead of the configured taken message, even when
        // no one holds them.
        assertTrue(validate("", "", "bad name").startsWith("Invalid username"));
        assertEquals("Invalid email format", validate("", "email", "not-an-email"));
        assertTrue(validate("organization", "id", "o 1").startsWith("Invalid ID"));
    }

    @Test
    void directoryUserExistValidatorServesFieldOptionsToAdminsOnly() throws Exception {
        DirectoryUserExistValidator validator = (DirectoryUserExistValidator) plugin(DirectoryUserExistValidator.class);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // getField with type group asks for the fields a group can be checked by.
        request.setParameter("action", "getField");
        request.setParameter("type", "group");
        MockHttpServletResponse response = new MockHttpServletResponse();
        validator.webService(request, response);
        // With no current user the request is refused with 401.
        assertEquals(401, response.getStatus());

        WorkflowUserManager users = context.getBean("workflowUserManager", WorkflowUserManager.class);
        // The seeded user holds ROLE_ADMIN, and the finally block clears it so the other tests in
        // this context run without a user.
        users.setCurrentThreadUser("ann");
        try {
            response = new MockHttpServletResponse();
            validator.webService(request, response);
            assertEquals(200, response.getStatus());
            String json = response.getContentAsString();
            // For groups the fields offered include id and name but not email.
            assertTrue(json.contains("\"value\":\"id\"") && json.contains("\"value\":\"name\""), json);
            assertFalse(json.contains("email"));
        } finally {
            users.clearCurrentThreadUser();
        }
    }
}
