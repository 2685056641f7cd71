/*
 * Tests for four userview menu plugins: DashboardMenu, QuickNavigation, ThemeBuilder and CrudMenu.
 * They share a Spring context and an OSGi framework started once by Host. That setup stores app
 * crm, version 1, with the userviews portal and home and the users ann (admin) and bob (user).
 * Before each test the app is made current, a mock request with context path "/jw" is set, and ann
 * is the thread user. The helper menu() prepares a plugin with a userview id, key "_" and context
 * path, from which the expected links are formed. CrudMenu runs against a real database table, and
 * ThemeBuilder's palette script is run in Node.js.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.plugin.enterprise.PermissionsAndHashVariablesTest.user;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.userview.lib.Link;
import org.prinevik.apps.userview.model.Userview;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.apps.userview.service.UserviewService;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.theme.lib.RadioComponent;
import org.prinevik.theme.lib.TableComponent;
import org.prinevik.theme.lib.UploadComponent;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class UserviewMenusTest {

    static GenericApplicationContext context;
    /**
     * The OSGi framework the theme test registers component services in, so the ThemeBuilder list
     * can find them; stopped after all tests.
     */
    static Felix felix;
    /**
     * Shared by every test and stored with every definition; app() makes it current again before
     * each test.
     */
    static AppDefinition appDef = new AppDefinition();

    /** The "portal" userview: a shown category with a Link menu (custom id "docs") and a hidden one. */
    static final String PORTAL = "{\"properties\":{\"id\":\"portal\",\"name\":\"Portal\"},\"categories\":["
            + "{\"properties\":{\"id\":\"c1\",\"label\":\"Main\"},\"menus\":[{\"className\":\"" + Link.class.getName()
            + "\",\"properties\":{\"id\":\"m1\",\"customId\":\"docs\",\"label\":\"<b>Docs</b>\",\"url\":\"https://docs.example\",\"target\":\"blank\"}}]},"
            + "{\"properties\":{\"id\":\"c2\",\"hide\":\"yes\"},\"menus\":[{\"className\":\"" + Link.class.getName()
            + "\",\"properties\":{\"id\":\"m2\",\"label\":\"Secret\",\"url\":\"https://secret.example\"}}]}]}";

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        appDef.setAppId("crm");
        appDef.setVersion(1L);
        // portal holds the menus a dashboard can show; home is the userview the menus under test
        // belong to.
        userview("portal", "Portal", PORTAL);
        userview("home", "Home", "{\"properties\":{\"id\":\"home\"}}");
        user(context, "ann", "ROLE_ADMIN");
        user(context, "bob", "ROLE_USER");
    }

    static void userview(String id, String name, String json) {
        UserviewDefinition def = new UserviewDefinition();
        def.setId(id);
        def.setName(name);
        def.setJson(json);
        def.setAppDefinition(appDef);
        context.getBean("userviewDefinitionDao", UserviewDefinitionDao.class).add(def);
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    @BeforeEach
    void app() {
        // Reset before each test because the theme test briefly clears the current app.
        AppUtil.setCurrentAppDefinition(appDef);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/jw");
        WorkflowUtil.setHttpServletRequest(request);
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser("ann");
    }

    @AfterEach
    void done() {
        // Clears the request so the one set by a test, such as the POST requests of crud(), does
        // not carry into the next test.
        WorkflowUtil.setHttpServletRequest(null);
    }

    static Plugin plugin(String className) {
        return context.getBean("pluginManager", PluginManager.class).getPlugin(className);
    }

    /**
     * Gets the plugin from the plugin manager and gives it the properties, a userview carrying
     * only its id, key "_" and context path "/jw". Expected links follow from these, e.g.
     * /jw/web/userview/crm/home/_/news/today for a relative url "news/today" on home.
     */
    static <T extends UserviewMenu> T menu(Class<T> type, String userviewId, Map<String, Object> props) {
        T menu = type.cast(plugin(type.getName()));
        menu.setProperties(props);
        Userview userview = new Userview();
        userview.setProperties(new HashMap<String, Object>(Map.of("id", userviewId)));
        menu.setUserview(userview);
        menu.setKey("_");
        menu.setRequestParameters(new HashMap<String, Object>(Map.of("contextPath", "/jw")));
        return menu;
    }

    /**
     * Reads the arguments as key, value, key, value. An odd count fails with
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void dashboardShowsAnotherUserviewsMenusOrUrlsAndItsChildMenusInPluginsMode() {
        // The dashboard lives in home and shows portal's menus with a default height of 300;
        // pointing userviewId at its own userview gives the error block tested below.
        Map<String, Object> props = new HashMap<String, Object>(Map.of("id", "dash", "userviewId", "portal", "defaultPortletHeight", "300"));
        props.put("customPortletSetting", new Object[] {map("menuID", "docs", "width", "6", "height", "")});
        String page = menu(DashboardMenu.class, "home", props).getRenderPage();
        // the hidden category gives no portlet; the saved setting of "docs" keeps its width and takes the default height in cells
        assertTrue(page.contains("id=\"docs\" gs-w=\"6\" gs-h=\"13.0\"") && page.contains("&lt;b&gt;") == false && page.contains(">Docs<"), page);
        // The Link menu shows as its url in the portlet frame; the hidden category's Secret link
        // does not appear.
        assertTrue(page.contains("src=\"https://docs.example\"") && !page.contains("secret"), page);

        // pointing at its own userview is an error
        assertTrue(menu(DashboardMenu.class, "portal", props).getRenderPage().contains("dashboard-error"));

        // URL mode: without defaultPortletHeight, an empty height renders as 11.0 rather than the
        // 13.0 seen with 300.
        props = new HashMap<String, Object>(Map.of("id", "dash"));
        props.put("urlPortletSetting", new Object[] {map("label", "News", "url", "news/today", "height", "")});
        DashboardMenu urls = menu(DashboardMenu.class, "home", props);
        urls.getRequestParameters().put("isPreview", "true");
        page = urls.getRenderPage();
        // A url portlet's id is "cm_" plus the url string's Java hashCode, which can be negative
        // and then gives a minus sign after the underscore.
        assertTrue(page.contains("id=\"cm_" + "news/today".hashCode() + "\"") && page.contains("gs-h=\"11.0\""), page);
        assertTrue(page.contains("src=\"/jw/web/userview/crm/home/_/news/today\""), page);

        // A child dashboard in URL mode whose Weather portlet asks for height 100, which renders
        // as 5.0.
        Map<String, Object> child = new HashMap<String, Object>(Map.of("id", "inner", "label", "Inner"));
        child.put("urlPortletSetting", new Object[] {map("label", "Weather", "url", "https://weather.example", "height", "100")});
        Map<String, Object> portlet = new HashMap<String, Object>(Map.of("height", "", "width", "3"));
        portlet.put("userviewMenu", new HashMap<String, Object>(Map.of("className", DashboardMenu.class.getName(), "properties", child)));
        props = new HashMap<String, Object>(Map.of("id", "dash", "mode", "plugins", "defaultPortletHeight", "300"));
        // The second plugin names a class that does not exist; it is dropped, leaving one child.
        props.put("plugins", new Map[] {portlet, Map.of("userviewMenu", Map.of("className", "no.such.Menu"))});
        DashboardMenu dashboard = menu(DashboardMenu.class, "home", props);
        // The rendered container starts with the given attributes, then the id and class; the
        // child portlet's id is the dashboard id plus its index, dash_0.
        String html = dashboard.render("pc-1", "dash", "", "data-x=\"1\"", false);
        assertEquals(1, dashboard.getChildren().size());
        assertTrue(html.startsWith("<div data-x=\"1\" id=\"pc-1\" class=\"dash\">") && html.contains("gs-w=\"3\" gs-h=\"13.0\""), html);
        assertTrue(html.contains("id=\"dash_0\"") && html.contains("src=\"https://weather.example\"") && html.contains("gs-h=\"5.0\""), html);
    }

    @Test
    void quickNavigationRendersAGridOfTilesAndServesItsEditorScript() throws Exception {
        Map<String, Object> props = new HashMap<String, Object>();
        // The first template line is a comment naming the template and turning on grid layout; the
        // {{...}} slots are filled per tile.
        props.put("template", "<!-- tile, gridLayout: true -->\n<div class=\"tile\" style=\"width:{{width}}\"><a href=\"{{link}}\"><i class=\"{{icon}}\"></i>{{title}}</a></div>");
        props.put("layout", "grid");
        props.put("icon", "fas fa-globe");
        props.put("width", "60px");
        props.put("desktopCols", "25%");
        props.put("mobileCols", "100%");
        props.put("gutter", "5px");
        // Three tiles: an external url with its own width, the docs menu of the running userview,
        // and the apply menu of another userview with its own icon. Tiles without a width or icon
        // take 60px and fas fa-globe.
        props.put("gridItem", new Map[] {
            new HashMap<String, Object>(Map.of("title", "Orders", "linkType", "url", "link", "https://orders.example", "width", "80px")),
            new HashMap<String, Object>(Map.of("title", "Docs", "userviewId", "home", "menuId", "docs")),
            new HashMap<String, Object>(Map.of("title", "Leave", "userviewId", "hr", "menuId", "apply", "icon", "fas fa-plane"))});
        QuickNavigation nav = (QuickNavigation) plugin(QuickNavigation.class.getName());
        nav.setProperties(props);
        // home is built from PORTAL with its id swapped, so the custom id docs resolves to the
        // Link menu whose target is blank.
        Userview home = context.getBean("userviewService", UserviewService.class)
                .createUserview(appDef, PORTAL.replace("\"portal\"", "\"home\""), null, false, "/jw", null, "_", false);
        nav.setUserview(home);
        nav.setRequestParameters(new HashMap<String, Object>(Map.of("contextPath", "/jw", "key", "_")));

        String html = nav.render("pc-9", "nav", "", "", false);
        // In grid layout each tile is wrapped in a col div.
        assertTrue(html.contains("<div class=\"col\">\n<div class=\"tile\" style=\"width:80px\"><a href=\"https://orders.example\"><i class=\"fas fa-globe\"></i>Orders</a></div></div>"), html);
        // a Link menu of the running userview opening in a new window, and a menu of another userview
        assertTrue(html.contains("href=\"https://docs.example\" target=\"_blank\""), html);
        assertTrue(html.contains("href=\"/jw/web/userview/crm/hr/_/apply\"><i class=\"fas fa-plane\"></i>Leave</a>"), html);
        // The column CSS is scoped to the container id pc-9: 25% per column on desktop, 100% below
        // 768px, and the 5px gutter as negative row margin. No 991px breakpoint appears with these
        // settings.
        assertTrue(html.contains("#pc-9 > .row > .col {max-width: 25%; flex: 0 0 25%;}@media (max-width: 767px) {#pc-9 > .row > .col {max-width: 100%;")
                && html.contains("#pc-9 > .row {margin-left:-5px;") && !html.contains("991px"), html);

        // In single layout only one tile is drawn, titled by the title property, with the default
        // width and an empty link, and the grid items are not drawn.
        props.put("layout", "single");
        props.put("title", "All");
        html = nav.render("pc-9", "nav", "", "", false);
        // The template's first comment line is removed from the output before the exact
        // comparison.
        assertEquals("<div class='container-fluid QuickNavigation-Container'>\n<div  id=\"pc-9\" class=\"nav\"><div class=\"tile\" style=\"width:60px\">"
                + "<a href=\"\"><i class=\"fas fa-globe\"></i>All</a></div></div>\n </div>", html.replaceFirst("<!--[^\n]*\n", ""));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // A bare request returns the editor script, whose JSON array of template strings is cut
        // out between the first "[" and the last "]".
        nav.webService(new MockHttpServletRequest(), response);
        String script = response.getContentAsString();
        JSONArray templates = new JSONArray(script.substring(script.indexOf('['), script.lastIndexOf(']') + 1));
        assertEquals(3, templates.length());
        assertTrue(templates.getString(0).startsWith("<!-- Icon tile, gridLayout: true -->") && templates.getString(2).contains("{{title}}"), script);
    }

    @Test
    void themeBuilderMakesNewThemesAndServesPropertiesComponentViewsAndComponentsToAdmins() throws Exception {
        ThemeBuilder builder = (ThemeBuilder) plugin(ThemeBuilder.class.getName());
        String page = builder.getCreateNewPageHtml();
        // Home is listed before Portal although portal was stored first.
        assertTrue(page.indexOf("<option value=\"home\">Home</option>") < page.indexOf("<option value=\"portal\">Portal</option>"), page);
        AppUtil.setCurrentAppDefinition(null);
        // With no current app, the option list still offers the theme preview userview.
        assertTrue(builder.getCreateNewPageHtml().contains("<option value=\"" + ThemeBuilder.THEME_PREVIEW_USERVIEW_ID + "\">"));
        AppUtil.setCurrentAppDefinition(appDef);

        ((MockHttpServletRequest) WorkflowUtil.getHttpServletRequest()).addParameter("userviewId", "portal<script>");
        // A request userviewId holding markup is set first. The new theme's class name is
        // BuilderTheme's followed by "." and the id, and its settings start from default colours.
        JSONObject json = new JSONObject(builder.createNewJSON("theme_1", "Blue", "Blue theme", null));
        assertEquals(BuilderTheme.class.getName() + ".theme_1", json.getString("className"));
        JSONObject properties = json.getJSONObject("properties");
        assertEquals("Blue", properties.getString("name"));
        assertEquals("#3F51B5", properties.getJSONObject("setting").getString("primaryColor"));

        // Stores theme_1 so it can be the source of a copied theme.
        BuilderDefinition copy = new BuilderDefinition();
        copy.setId("theme_1");
        copy.setAppDefinition(appDef);
        copy.setJson(json.toString());
        context.getBean("builderDefinitionDao", BuilderDefinitionDao.class).add(copy);
        // The copy takes the new id and the source's settings, such as the font family, but not
        // the refused userviewId.
        JSONObject copied = new JSONObject(builder.createNewJSON("theme_2", "Green", "", copy)).getJSONObject("properties");
        assertEquals("theme_2", copied.getString("id"));
        // a userviewId holding markup is refused
        assertFalse(copied.has("userviewId"));
        assertEquals("Roboto", copied.getJSONObject("setting").getString("fontFamily"));
        assertTrue(builder.getBuilderJS("/jw", "1").contains("src=\"/jw/plugin/" + ThemeBuilder.class.getName() + "/theme/base/themebuilder.js\""));

        // Registering the radio component as an OSGi service puts it in the list the service
        // returns.
        felix.getBundleContext().registerService(RadioComponent.class.getName(), new RadioComponent(), null);
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser("bob");
        // bob lacks the admin role, so loading theme properties answers 401.
        assertEquals(401, service(builder, Map.of("_action", "loadThemeProperties", "_id", "theme_1")).getStatus());

        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser("ann");
        // For ann the stored theme JSON is returned unchanged.
        assertEquals(json.toString(), service(builder, Map.of("_action", "loadThemeProperties", "_id", "theme_1")).getContentAsString());

        // A component view is a whole HTML page: the theme stylesheet, the requested font family
        // with its space written as "+", and the component markup in the body.
        String view = service(builder, Map.of("_action", "loadComponentView", "_component", RadioComponent.class.getName(),
                "_fontFamily", "Open Sans", "_googleFontAPIKey", "k1")).getContentAsString();
        assertTrue(view.startsWith("<html><head><link href=\"/jw/plugin/" + BuilderTheme.class.getName()) && view.contains("family=Open+Sans")
                && view.contains("<body><div class=\"jgt-radio-container\">"), view);
        assertTrue(service(builder, Map.of("_action", "loadComponentView", "_component", "x.Y")).getContentAsString().contains("No matching plugin found"));

        // With no action the service lists the components then the theme entry last, each with
        // class name, label, CSS prefix, category and its default properties as a JSON string.
        JSONArray list = new JSONArray(service(builder, Map.of()).getContentAsString());
        JSONObject radio = list.getJSONObject(0);
        assertEquals(RadioComponent.class.getName(), radio.getString("className"));
        assertEquals("Radio", radio.getString("label"));
        assertEquals("jgt-radio-", radio.getString("prefix"));
        assertEquals("#0d6efd", new JSONObject(radio.getString("defaultProperties")).getString("color"));
        JSONObject theme = list.getJSONObject(list.length() - 1);
        assertEquals("tbuilder.theme", theme.getString("category"));
        assertFalse(theme.getString("label").isEmpty());

        // the builder's palette heads each category once, though the list (its components by label, the theme last) takes turns between two
        felix.getBundleContext().registerService(TableComponent.class.getName(), new TableComponent(), null);
        felix.getBundleContext().registerService(UploadComponent.class.getName(), new UploadComponent(), null);
        list = new JSONArray(service(builder, Map.of()).getContentAsString());
        List<Object> options = list.toList();
        // Sorts every entry but the theme by label on the list view itself, giving Radio, Table,
        // Upload, whose categories alternate: data entry, data display, data entry.
        options.subList(0, options.size() - 1).sort(Comparator.comparing(o -> ((Map) o).get("label").toString()));
        assertEquals("tbuilder.category.dataEntry: Radio, Upload | tbuilder.category.dataDisplay: Table | tbuilder.theme: " + theme.getString("label"),
                palette(new JSONArray(options).toString()));
    }

    /** The palette that themebuilder.js draws for the service's list, run by Node.js over a minimal document: "heading: label, label | ...". */
    static String palette(String list) throws Exception {
        // A stub list collects the palette as text: a tb-category item starts a heading followed
        // by ":" and a " | " before all but the first, and other items add their label after the
        // colon or a comma. themebuilder.js is run with vm.runInThisContext so its globals are
        // visible, the options are read from standard input, and ThemeBuilder.palette() fills the
        // stub.
        String script = "var ul = {text: '', appendChild: function (li) { this.text += li.className === 'tb-category' ? (this.text ? ' | ' : '') + li.textContent + ':'"
                + " : (this.text.endsWith(':') ? ' ' : ', ') + li.textContent; }};"
                + "global.document = {createElement: function () { return {setAttribute: function () {}}; }};"
                + "require('vm').runInThisContext(require('fs').readFileSync(process.argv[1], 'utf8'));"
                + "ThemeBuilder.container = {querySelector: function () { return ul; }};"
                + "ThemeBuilder.options = JSON.parse(require('fs').readFileSync(0, 'utf8'));"
                + "ThemeBuilder.palette(); process.stdout.write(ul.text);";
        // The script path is passed as an argument after -e, and stderr is passed through so
        // script errors show in the test output; node must be on the path.
        Process node = new ProcessBuilder("node", "-e", script,
                Paths.get(ThemeBuilder.class.getResource("/resources/theme/base/themebuilder.js").toURI()).toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing standard input ends the input the script reads with readFileSync(0).
        try (OutputStream in = node.getOutputStream()) {
            in.write(list.getBytes(StandardCharsets.UTF_8));
        }
        // Reads all of standard output up to its end: the palette text.
        return new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void crudMenuAddsEditsListsAndDeletesAFormsRecordsThroughItsList() throws Exception {
        // The expense table is dropped so the list starts empty; the row count of 2 below depends
        // on it.
        try (Connection con = DriverManager.getConnection(DatabaseWizardBindersTest.URL, "prinevik", "prinevik"); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS app_fd_crud_expense");
        }
        FormDefinition form = new FormDefinition();
        form.setId("expense");
        form.setTableName("crud_expense");
        form.setAppDefinition(appDef);
        // Two hidden fields are enough for the add and edit forms to post title and amount.
        form.setJson("{\"className\":\"" + Form.class.getName() + "\",\"properties\":{\"id\":\"expense\",\"tableName\":\"crud_expense\"},\"elements\":["
                + "{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"title\"}},"
                + "{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"amount\"}}]}");
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(form);
        // The list reads the table directly over JDBC with id as primary key; its columns are
        // named by table and c_ column.
        JSONObject binder = new JSONObject(Map.of("jdbcDriver", "org.mariadb.jdbc.Driver", "jdbcUrl", DatabaseWizardBindersTest.URL,
                "jdbcUser", "prinevik", "jdbcPassword", "prinevik", "tableName", "app_fd_crud_expense", "primaryKey", "id"));
        DatalistDefinition list = new DatalistDefinition();
        list.setId("expenses");
        list.setAppDefinition(appDef);
        list.setJson(new JSONObject().put("id", "expenses").put("binder", new JSONObject().put("className", DatabaseWizardDatalistBinder.class.getName()).put("properties", binder))
                .put("columns", new JSONArray().put(Map.of("name", "app_fd_crud_expense.c_title", "label", "Title")).put(Map.of("name", "app_fd_crud_expense.c_amount", "label", "Amount"))).toString());
        context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).add(list);
        Map<String, Object> props = new HashMap<String, Object>(Map.of("id", "crud", "label", "Expenses", "datalistId", "expenses", "addFormId", "expense",
                "editFormId", "expense", "rowCount", "true", "list-showDeleteButton", "yes"));

        String page = crud(props, "GET", "add", null, Map.of());
        assertTrue(page.contains("<form id=\"expense\" action=\"/jw/web/userview/crm/home/_/crud?_mode=add\" method=\"post\"><input type=\"hidden\" name=\"title\" value=\"\"/>"), page);
        // After the first post only Taxi exists, so the first data-id on this page is Taxi's
        // record id.
        page = crud(props, "POST", "add", null, Map.of("title", "Taxi", "amount", "12"));
        crud(props, "POST", "add", null, Map.of("title", "Lunch", "amount", "30"));
        assertTrue(page.contains("The record is saved.") && page.contains("<td>Taxi</td><td>12</td>"), page);
        String id = page.substring(page.indexOf("data-id=\"") + 9, page.indexOf("\"", page.indexOf("data-id=\"") + 9));
        assertTrue(page.contains("href=\"/jw/web/userview/crm/home/_/crud?_mode=edit&amp;id=" + id + "\""), page);

        CrudMenu menu = menu(CrudMenu.class, "home", props);
        menu.setUrl("/jw/web/userview/crm/home/_/crud");
        // The menu label shows the row count, 2 for Taxi and Lunch.
        assertTrue(menu.getDecoratedMenu().contains("<span>Expenses</span> <span class=\"rowCount\">2</span>"));

        page = crud(props, "GET", "edit", id, Map.of());
        assertTrue(page.contains("action=\"/jw/web/userview/crm/home/_/crud?_mode=edit&amp;id=" + id + "\"") && page.contains("name=\"title\" value=\"Taxi\""), page);
        page = crud(props, "POST", "edit", id, Map.of("title", "Taxi", "amount", "15"));
        assertTrue(page.contains("<td>Taxi</td><td>15</td>") && page.contains("<td>Lunch</td><td>30</td>"), page);
        // An unknown id gives a message instead of the form.
        assertTrue(crud(props, "GET", "edit", "nobody", Map.of()).contains("The record does not exist."));

        // read-only edit (as the assignment generator's case menus set it): shown without Save, a post stores nothing
        props.putAll(Map.of("edit-readonly", "yes", "list-editLinkLabel", "View"));
        // The edit link takes the label View.
        assertTrue(crud(props, "GET", "list", null, Map.of()).contains(id + "\">View</a>"));
        // In read-only mode a post changing the amount to 99 leaves the stored amount at 15, and
        // the page shows no Save.
        page = crud(props, "POST", "edit", id, Map.of("title", "Taxi", "amount", "99"));
        assertTrue(page.contains("name=\"title\" value=\"Taxi\"") && !page.contains("Save"), page);
        assertEquals("15", context.getBean("formDataDao", FormDataDao.class).load("expense", "crud_expense", id).getProperty("amount"));

        // Delete takes the ids as a posted id parameter and returns the list without the removed
        // record.
        page = crud(props, "POST", "delete", null, Map.of("id", id));
        assertTrue(page.contains("The selected records are deleted.") && !page.contains("Taxi") && page.contains("Lunch"), page);
        assertNull(context.getBean("formDataDao", FormDataDao.class).load("expense", "crud_expense", id));
    }

    /** Renders the CRUD menu for a request of the method, with the mode, record id and posted values. */
    static String crud(Map<String, Object> props, String method, String mode, String id, Map<String, String> values) {
        // Puts the mode and the id both on the servlet request and in the menu's request
        // parameters, and sets the servlet request as the current one before rendering.
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/jw/web/userview/crm/home/_/crud");
        request.setParameters(values);
        request.addParameter("_mode", mode);
        WorkflowUtil.setHttpServletRequest(request);
        CrudMenu menu = menu(CrudMenu.class, "home", props);
        menu.setUrl("/jw/web/userview/crm/home/_/crud");
        menu.getRequestParameters().put("_mode", mode);
        if (id != null) {
            request.addParameter("id", id);
            menu.getRequestParameters().put("id", id);
        }
        return menu.getRenderPage();
    }

    /**
     * Calls the builder's web service with a "/jw" request holding the given parameters and
     * returns the response for its status and body.
     */
    static MockHttpServletResponse service(ThemeBuilder builder, Map<String, String> params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/jw");
        request.setParameters(params);
        MockHttpServletResponse response = new MockHttpServletResponse();
        builder.webService(request, response);
        return response;
    }
}
