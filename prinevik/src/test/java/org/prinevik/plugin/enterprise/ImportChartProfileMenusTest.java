/*
 * Tests three userview menus (CSV import, SQL chart and user profile) against one Spring context
 * and one Felix framework, both started once for the class. The static context, framework, current
 * app definition and JdbcTemplate are shared by all tests. Each test gets its menu through menu(),
 * then checks the HTML from getRenderPage and the rows or users it left behind. The thread-bound
 * servlet request set through WorkflowUtil is cleared after use, so a later test never sees an
 * earlier upload or HTTP method.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.FileStore;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.mfa.MfaManagerImpl;
import org.prinevik.directory.mfa.MfaManagerImplTest.CodeMfa;
import org.prinevik.directory.mfa.MfaPluginRepository;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

class ImportChartProfileMenusTest {

    static GenericApplicationContext context;
    static Felix felix;
    /**
     * Shared by every test and made the current app definition in start(); the CSV test's form
     * definition points at this same object.
     */
    static AppDefinition appDef = new AppDefinition();
    static JdbcTemplate db;

    @BeforeAll
    static void start() throws Exception {
        // The context must exist first because the framework is started with it.
        context = Host.createContext();
        felix = Host.startFramework(context);
        appDef.setAppId("menus");
        appDef.setVersion(1L);
        // Menus then run as app "menus" version 1, which the form definition "people" is also tied
        // to.
        AppUtil.setCurrentAppDefinition(appDef);
        // Connects straight to the "setupDataSource" bean so tests can prepare tables and read
        // back what the menus wrote.
        db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    /**
     * Looks the plugin up by class name in the plugin manager bean, then applies the given
     * properties and request parameters; callers pass their own maps on every call.
     */
    static UserviewMenu menu(Class<? extends UserviewMenu> type, Map<String, Object> props, Map<String, Object> request) {
        UserviewMenu menu = (UserviewMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(type.getName());
        menu.setProperties(props);
        menu.setRequestParameters(request);
        return menu;
    }

    @Test
    void csvImportMenuImportsTheUploadedRowsIntoTheForm() {
        FormDefinition form = new FormDefinition();
        form.setId("people");
        form.setTableName("csv_menu_people");
        form.setAppDefinition(appDef);
        // Registers form "people" over table name "csv_menu_people", which the final query reads
        // as app_fd_csv_menu_people.
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(form);
        // Dropping the table means the final query sees only rows imported by this run.
        db.execute("DROP TABLE IF EXISTS app_fd_csv_menu_people");

        Map<String, Object> props = new HashMap<String, Object>();
        props.put("formDefId", "people");
        props.put("firstRowHeader", "true");
        // One map per CSV column, in file order: the first column goes to field "name", the second
        // to "city".
        props.put("fields", new Object[] {new HashMap<String, Object>(Map.of("field", "name")), new HashMap<String, Object>(Map.of("field", "city"))});

        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        // The header line is skipped because firstRowHeader is "true", and the quoted "Bo, Jr"
        // must stay one value even though it contains a comma.
        request.addFile(new MockMultipartFile("csvFile", "people.csv", "text/csv", "name,city\nAnn,Oslo\n\"Bo, Jr\",Rome\n".getBytes(StandardCharsets.UTF_8)));
        // The upload reaches the menu only through the thread's multipart request, not through the
        // request-parameter map.
        WorkflowUtil.setHttpServletRequest(request);
        try {
            String page = menu(CsvImportMenu.class, props, new HashMap<String, Object>()).getRenderPage();
            assertTrue(page.contains("The CSV file is imported.") && page.contains("enctype=\"multipart/form-data\""), page);
            // The same upload with an unknown form id must render the failure message and add no
            // rows.
            props.put("formDefId", "nobody");
            assertTrue(menu(CsvImportMenu.class, props, new HashMap<String, Object>()).getRenderPage().contains("The CSV file could not be imported."));
        } finally {
            WorkflowUtil.setHttpServletRequest(null);
            // Clears stored uploads so no later test sees this file.
            FileStore.clear();
        }
        // Exactly two rows, sorted by name: "Ann Oslo" and "Bo, Jr Rome". This shows the header
        // was not imported and the failed second import added nothing.
        assertEquals(List.of("Ann Oslo", "Bo, Jr Rome"), db.queryForList("SELECT CONCAT_WS(' ', c_name, c_city) FROM app_fd_csv_menu_people ORDER BY c_name", String.class));
    }

    @Test
    void sqlChartMenuDrawsTheQueryResultAsBars() {
        db.execute("DROP TABLE IF EXISTS app_fd_chart_sales");
        db.execute("CREATE TABLE app_fd_chart_sales (id VARCHAR(255) PRIMARY KEY, c_region LONGTEXT, c_amount INT)");
        // North sums to 30 + 10 = 40 and South to 20, the values the bar assertions expect.
        db.update("INSERT INTO app_fd_chart_sales VALUES ('1', 'North', 30), ('2', 'North', 10), ('3', 'South', 20)");

        Map<String, Object> props = new HashMap<String, Object>();
        props.put("chartTitle", "Sales by region");
        props.put("jdbcDatasource", "default");
        props.put("sql", "SELECT c_region, SUM(c_amount) AS total FROM app_fd_chart_sales GROUP BY c_region ORDER BY c_region");
        String page = menu(SqlChartMenu.class, props, new HashMap<String, Object>()).getRenderPage();

        // The first column gives the row labels, and the alias "total" becomes the series label
        // "series0".
        assertTrue(page.contains("<h3>Sales by region</h3>") && page.contains("<li class=\"series0\">total</li>"), page);
        // Bar width is relative to the largest value: North 40 of 40 is 100%, and South 20 of 40
        // is 50% on the next line.
        assertTrue(page.contains("<th>North</th>") && page.contains("style=\"width:100%\" title=\"total: 40\""), page);
        assertTrue(page.contains("<th>South</th>") && page.contains("style=\"width:50%\" title=\"total: 20\""), page);
    }

    @Test
    void userProfileMenuSavesTheSignedInUsersOwnProfile() throws Exception {
        User user = new User();
        user.setId("dana");
        user.setUsername("dana");
        user.setFirstName("Dana");
        user.setActive(1);
        // The stored password is the MD5 hex of "old", so the later authenticate calls can tell
        // old from new.
        user.setPassword(StringUtil.md5Base16("old"));
        context.getBean("userDao", UserDao.class).addUser(user);
        // The profile menu edits the current thread user, here "dana".
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser("dana");

        // A plain first render supplies the form's nonce. The offset 21 is the length of the text
        // `name="_nonce" value="`, so the substring starts at the nonce itself.
        String nonce = menu(UserProfileMenu.class, new HashMap<String, Object>(), new HashMap<String, Object>()).getRenderPage();
        nonce = nonce.substring(nonce.indexOf("name=\"_nonce\" value=\"") + 21);
        Map<String, Object> request = new HashMap<String, Object>(Map.of("submit", "true", "firstName", "Dana", "lastName", "Lee",
                "email", "dana@example.com", "password", "new", "confirmPassword", "new"));
        // a link (GET) with the nonce and a post without it change nothing
        WorkflowUtil.setHttpServletRequest(new MockHttpServletRequest("GET", "/profile"));
        // Cuts the nonce at its closing quote.
        request.put("_nonce", nonce.substring(0, nonce.indexOf('"')));
        // The correct nonce sent by GET must not save.
        assertFalse(menu(UserProfileMenu.class, new HashMap<String, Object>(), request).getRenderPage().contains("Your profile is saved."));
        WorkflowUtil.setHttpServletRequest(new MockHttpServletRequest("POST", "/profile"));
        // A POST without any nonce must not save either.
        assertFalse(menu(UserProfileMenu.class, new HashMap<String, Object>(), new HashMap<String, Object>(Map.of("submit", "true", "lastName", "Lee")))
                .getRenderPage().contains("Your profile is saved."));

        request.put("confirmPassword", "typo");
        // A mismatched confirmation gives an error, and lastName still null shows nothing was
        // stored.
        assertTrue(menu(UserProfileMenu.class, new HashMap<String, Object>(), request).getRenderPage().contains("The password and its confirmation differ."));
        assertEquals(null, context.getBean("userDao", UserDao.class).getUser("dana").getLastName());

        request.put("confirmPassword", "new");
        // A POST with the nonce and a matching password is the one case that saves.
        String page = menu(UserProfileMenu.class, new HashMap<String, Object>(), request).getRenderPage();
        WorkflowUtil.setHttpServletRequest(null);
        assertTrue(page.contains("Your profile is saved.") && page.contains("value=\"Lee\""), page);
        DirectoryManager directory = context.getBean("directoryManager", DirectoryManager.class);
        // Email, last name and password all changed: "new" now authenticates and "old" no longer
        // does.
        assertEquals("dana@example.com", directory.getUserByUsername("dana").getEmail());
        assertTrue(directory.authenticate("dana", "new"));
        assertFalse(directory.authenticate("dana", "old"));
        // With no MFA plugin set up, the page has no MFA footer.
        assertFalse(page.contains("mfaProfileFooter"));

        // with an MFA plugin configured, its profile section follows the form
        felix.getBundleContext().registerService(CodeMfa.class.getName(), new CodeMfa(), null);
        // MFA is switched on globally and CodeMfa is added with an empty JSON configuration; the
        // test then expects the footer to show CodeMfa as not linked for this user.
        MfaPluginRepository mfaPlugins = context.getBean("mfaManager", MfaManagerImpl.class).getMfaPluginRepository();
        mfaPlugins.setGlobalEnabled(true);
        mfaPlugins.add(CodeMfa.class.getName(), "{}");
        page = menu(UserProfileMenu.class, new HashMap<String, Object>(), new HashMap<String, Object>()).getRenderPage();
        assertTrue(page.contains("<div class=\"mfaProfileFooter\">") && page.contains("Code (not linked)"), page);
    }
}
