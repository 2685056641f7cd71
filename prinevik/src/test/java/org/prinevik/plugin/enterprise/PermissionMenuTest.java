/*
 * Checks the permission menu and its controller against one host context and Felix framework
 * shared by all tests. Setup adds an admin, ann, and two plain users, bob and cid. Before each
 * test the stored variable PERMISSION_hr_view is deleted and ann is logged in. Each menu carries
 * the single permission key hr.view. Actions reach the menu's webService through the submission
 * URL pulled out of its rendered page, and granted() asks a controller for the same key as a
 * chosen user. In user mode that environment variable holds the granted usernames. In plugin mode
 * it holds a permission-plugin config, which a user-mode render removes.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.plugin.enterprise.PermissionsAndHashVariablesTest.user;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.EnvironmentVariableDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.Userview;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class PermissionMenuTest {

    static GenericApplicationContext context;
    static Felix felix;
    /**
     * The one app definition, crm version 1, is made current before each test, and the permission
     * variable is stored and read against it.
     */
    static AppDefinition appDef = new AppDefinition();

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        appDef.setAppId("crm");
        appDef.setVersion(1L);
        // The user helper from PermissionsAndHashVariablesTest adds each user to this context's
        // directory with a single role.
        user(context, "ann", "ROLE_ADMIN");
        user(context, "bob", "ROLE_USER");
        user(context, "cid", "ROLE_USER");
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    @BeforeEach
    void app() {
        AppUtil.setCurrentAppDefinition(appDef);
        // Deleting the variable before every test keeps tests independent of JUnit's run order,
        // since earlier tests grant and store permissions.
        context.getBean("environmentVariableDao", EnvironmentVariableDao.class).delete("PERMISSION_hr_view", appDef);
        login("ann");
    }

    /**
     * The current user is held per thread by the workflow user manager, so whoever logged in last
     * is the one the menu and controller see.
     */
    static void login(String username) {
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser(username);
    }

    /**
     * Builds a menu with id perm1 whose permissions are an Object[] of one map: key hr.view, label
     * View staff and category HR. The rendered page shows the category as an h3 heading. usePlugin
     * is passed as the string true or false, and the menu gets a userview with id portal.
     */
    static PermissionMenu menu(boolean usePlugin) {
        PermissionMenu menu = (PermissionMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(PermissionMenu.class.getName());
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", "perm1");
        props.put("usePlugin", Boolean.toString(usePlugin));
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("key", "hr.view");
        item.put("label", "View staff");
        item.put("category", "HR");
        props.put("permissions", new Object[] {item});
        menu.setProperties(props);
        Userview userview = new Userview();
        userview.setProperties(new HashMap<String, Object>(Map.of("id", "portal")));
        menu.setUserview(userview);
        return menu;
    }

    /** Posts an action to the menu's web service with the query its page hands out. */
    static MockHttpServletResponse post(PermissionMenu menu, String page, String action, Map<String, String[]> params) throws Exception {
        return call("POST", menu, page, action, params);
    }

    static MockHttpServletResponse call(String method, PermissionMenu menu, String page, String action, Map<String, String[]> params) throws Exception {
        String url = page.substring(page.indexOf("data-submission-url=\"") + 21);
        url = url.substring(url.indexOf('?') + 1, url.indexOf('"'));
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/service");
        // The raw query string keeps the page's &amp; escapes, while the loop below adds the same
        // pairs as decoded parameters, so both the query string and the parameter map carry the
        // menu's values plus action and id.
        request.setQueryString(url + "&action=" + action + "&id=hr.view");
        for (String pair : url.replace("&amp;", "&").split("&")) {
            // The split limit of 2 keeps any '=' inside a value; each pair needs an '=', as kv[1]
            // is read without a check.
            String[] kv = pair.split("=", 2);
            request.addParameter(kv[0], java.net.URLDecoder.decode(kv[1], "UTF-8"));
        }
        request.addParameter("action", action);
        request.addParameter("id", "hr.view");
        // The test's own parameters, such as submit or username, are added after the ones taken
        // from the page.
        request.addParameters(params);
        MockHttpServletResponse response = new MockHttpServletResponse();
        menu.webService(request, response);
        return response;
    }

    /**
     * Logs the given user in and leaves that user as the thread user, so tests log ann in again
     * before they post. The controller gets the key hr.view and the user from the directory, and
     * its isAuthorize answer is returned.
     */
    static boolean granted(String username) {
        login(username);
        PermissionMenuController controller = (PermissionMenuController) context.getBean("pluginManager", PluginManager.class)
                .getPlugin(PermissionMenuController.class.getName());
        controller.setProperties(new HashMap<String, Object>(Map.of("permissionKey", "hr.view")));
        controller.setCurrentUser(context.getBean("userDao", UserDao.class).getUser(username));
        return controller.isAuthorize();
    }

    /**
     * In user mode, being an admin grants nothing: after ann saves bob and cid, she herself is
     * still refused. Removing bob leaves cid as the variable's whole value.
     */
    @Test
    void usersAreAddedAndRemovedAndGrantedByTheController() throws Exception {
        PermissionMenu menu = menu(false);
        String page = menu.getRenderPage();
        assertTrue(page.contains("<h3>HR</h3>") && page.contains("View staff"), page);
        assertFalse(granted("bob"));

        // Needed because granted("bob") above switched the thread user to bob.
        login("ann");
        MockHttpServletResponse response = post(menu, page, "config", Map.of("submit", new String[] {"true"}, "values[]", new String[] {"bob", "cid"}));
        assertEquals("{\"parent\":\"true\"}", response.getContentAsString());
        assertTrue(menu.getRenderPage().contains("<span class=\"user\">bob</span>"));
        assertTrue(granted("bob"));
        assertTrue(granted("cid"));
        assertFalse(granted("ann"));

        login("ann");
        response = post(menu, page, "removeUser", Map.of("username", new String[] {"bob"}));
        assertEquals("{\"success\":\"true\"}", response.getContentAsString());
        assertEquals("cid", context.getBean("environmentVariableDao", EnvironmentVariableDao.class).loadById("PERMISSION_hr_view", appDef).getValue());
        assertFalse(granted("bob"));
        assertTrue(granted("cid"));
    }

    @Test
    void aRequestWhoseNonceDoesNotMatchItsParametersIsForbidden() throws Exception {
        PermissionMenu menu = menu(false);
        String page = menu.getRenderPage();
        // Only menuId is changed to other while everything else from the page is kept, so the
        // request no longer matches what the page handed out and is refused with 403.
        MockHttpServletResponse response = post(menu, page.replace("menuId=perm1", "menuId=other"), "removeUser", Map.of("username", new String[] {"bob"}));
        assertEquals(403, response.getStatus());

        // in plugin mode only an admin may assign a permission plugin
        login("bob");
        menu = menu(true);
        response = post(menu, menu.getRenderPage(), "config", Map.of("submit", new String[] {"true"}, "pluginProperties", new String[] {"{}"}));
        assertEquals(403, response.getStatus());
        assertNull(context.getBean("environmentVariableDao", EnvironmentVariableDao.class).loadById("PERMISSION_hr_view", appDef));
    }

    /**
     * In plugin mode the saved config names AdminUserviewPermission with empty properties, so
     * admin ann is granted and bob is not. The reply to the save contains a parent.location.reload
     * script.
     */
    @Test
    void aPermissionPluginDecidesInPluginModeAndIsDroppedInUserMode() throws Exception {
        PermissionMenu menu = menu(true);
        String page = menu.getRenderPage();
        String config = "{\"permission\":{\"className\":\"" + AdminUserviewPermission.class.getName() + "\",\"properties\":{}}}";
        MockHttpServletResponse response = post(menu, page, "config", Map.of("submit", new String[] {"true"}, "pluginProperties", new String[] {config}));
        assertTrue(response.getContentAsString().contains("parent.location.reload"));
        assertTrue(granted("ann"));
        assertFalse(granted("bob"));

        login("ann");
        // Rendering a user-mode menu for the same key is enough to delete the stored plugin
        // config; the page itself is discarded.
        menu(false).getRenderPage();
        assertNull(context.getBean("environmentVariableDao", EnvironmentVariableDao.class).loadById("PERMISSION_hr_view", appDef));
        assertFalse(granted("ann"));
    }

    @Test
    void theConfigActionServesThePluginFormOrTheUserPickerByMode() throws Exception {
        PermissionMenu menu = menu(true);
        // A GET of config in plugin mode returns the plugin form, and in user mode it returns the
        // user picker; both post back with submit=true.
        String form = call("GET", menu, menu.getRenderPage(), "config", Map.of()).getContentAsString();
        assertTrue(form.contains("action=config") && form.contains("submit=true") && form.contains("\"elementselect\""), form);

        menu = menu(false);
        String picker = call("GET", menu, menu.getRenderPage(), "config", Map.of()).getContentAsString();
        assertTrue(picker.contains("data-selection=\"multiple\"") && picker.contains("Add User") && picker.contains("submit=true"), picker);
        // the picker lists the directory's users by username
        assertTrue(picker.contains("name=\"values[]\" value=\"bob\"/></td><td>bob</td><td></td>") && picker.contains("value=\"cid\""), picker);
    }
}
