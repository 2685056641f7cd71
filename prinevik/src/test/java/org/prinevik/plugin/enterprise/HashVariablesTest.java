/*
 * Checks the output of seven hash variable plugins, registered in the OSGi framework as the plugin
 * pack registers them, by resolving strings through AppUtil.processHashVariable. start boots the
 * context and framework once and seeds a shared fixture: the published app "hr", version 2, as
 * current app; three users with a group and a grade; a running and a completed process; and the
 * form "item" with four stored rows and its list "items". Some tests add their own definitions,
 * tables, app, web server or userview, which stay in the shared context. Request and thread user
 * state that a test sets is cleared in a finally block.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.EnvironmentVariableDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.model.EnvironmentVariable;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.directory.dao.EmploymentDao;
import org.prinevik.directory.dao.GradeDao;
import org.prinevik.directory.dao.GroupDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.User;
import org.prinevik.apps.userview.lib.InboxMenu;
import org.prinevik.governance.lib.ErrorRateCheck;
import org.prinevik.governance.lib.ResponseTimesCheck;
import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class HashVariablesTest {

    static GenericApplicationContext context;
    static Felix felix;
    /**
     * The app that hash variables resolve against; it is made current in start and cleared in
     * stop.
     */
    static AppDefinition app;

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        BundleContext bc = felix.getBundleContext();
        // registered as the plugin pack registers its plugins
        for (DefaultHashVariablePlugin plugin : new DefaultHashVariablePlugin[] {new AppDefHashVariable(), new BeanShellHashVariable(),
                new DatalistHashVariable(), new FormBinderHashVariable(), new StatsHashVariable(), new UiListCountHashVariable(), new UsersHashVariable()}) {
            // Each plugin is registered under its class name with no service properties.
            bc.registerService(plugin.getClass().getName(), plugin, null);
        }
        app = new AppDefinition();
        app.setAppId("hr");
        app.setVersion(2L);
        app.setName("Human Resources");
        app.setPublished(true);
        context.getBean("appDefinitionDao", AppDefinitionDao.class).saveOrUpdate(app);
        // Made current so that #appDef.…# and binder tokens that name no app resolve against hr.
        AppUtil.setCurrentAppDefinition(app);

        // ann and bob are active and cid is not, which gives 2 active, 1 inactive and 3 users in
        // all in stats; bob has no last name, so his full name is just "Bob".
        user("ann", "Ann", "Lee", 1);
        user("bob", "Bob", null, 1);
        user("cid", "Cid", "Tan", 0);
        Group group = new Group();
        group.setId("g1");
        group.setName("Group One");
        context.getBean("groupDao", GroupDao.class).addGroup(group);
        Grade grade = new Grade();
        grade.setId("senior");
        grade.setName("Senior");
        context.getBean("gradeDao", GradeDao.class).addGrade(grade);
        UserDao users = context.getBean("userDao", UserDao.class);
        // g1 holds ann and bob, giving the 2 counted per group and the two full names in the users
        // test; only cid has the grade senior.
        users.assignUserToGroup("ann", "g1");
        users.assignUserToGroup("bob", "g1");
        context.getBean("employmentDao", EmploymentDao.class).assignUserToGrade("cid", "senior");

        // a running process with an activity assigned to ann, and a completed process
        WorkflowManager workflowManager = context.getBean("workflowManager", WorkflowManager.class);
        // Both processes share the definition id "hr#2#leave" and differ by state, so stats counts
        // 1 running and 1 completed; each instance id is derived from its state.
        for (String state : new String[] {"open.running", "closed.completed"}) {
            WorkflowProcess process = new WorkflowProcess();
            process.setId("hr#2#leave");
            process.setInstanceId("hv-" + state);
            process.setName("Leave");
            process.setPackageId("hr");
            process.setVersion("2");
            process.setState(state);
            workflowManager.addProcess(process);
        }
        // The activity belongs to the running instance, is not started and is assigned only to
        // ann, so ann's inbox count is 1 and bob's is 0.
        WorkflowActivity activity = new WorkflowActivity();
        activity.setId("hv-approve");
        activity.setProcessId("hv-open.running");
        activity.setActivityDefId("approve");
        activity.setState("open.not_running.not_started");
        activity.setAssignmentUsers(new String[] {"ann"});
        workflowManager.addActivity(activity);

        // the form "item" with rows in MariaDB and its data list "items"
        new JdbcTemplate(context.getBean("setupDataSource", DataSource.class)).execute("DROP TABLE IF EXISTS app_fd_hv_item");
        FormDefinition form = new FormDefinition();
        form.setId("item");
        form.setTableName("hv_item");
        form.setAppDefinition(app);
        form.setJson("{\"className\":\"" + Form.class.getName() + "\",\"properties\":{\"id\":\"item\",\"tableName\":\"hv_item\"},\"elements\":["
                + "{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"name\"}},{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"amount\"}},"
                + "{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"status\"}}]}");
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(form);
        FormRowSet rows = new FormRowSet();
        // The statuses are open twice, closed and sold. Lamp's amount "x" is not a number, and
        // Rug's name holds a quote and a line break while its amount is beyond the int range; each
        // case is checked below.
        rows.addAll(List.of(row("i1", "name", "Desk", "amount", "100", "status", "open"), row("i2", "name", "Chair", "amount", "35", "status", "open"),
                row("i3", "name", "Lamp", "amount", "x", "status", "closed"), row("i4", "name", "Rug \"XL\"\nwool", "amount", "3000000000", "status", "sold")));
        context.getBean("appService", AppService.class).storeFormData("hr", "2", "item", rows, null);

        DatalistDefinition def = new DatalistDefinition();
        def.setId("items");
        def.setAppDefinition(app);
        String selectBox = "{\"className\":\"" + SelectBoxDataListFilterType.class.getName() + "\"}";
        // pageSize 2 makes size 2 while total stays 4. The comma in "Amount, RM" makes that label
        // quoted in CSV. c3 is hidden, so HTML and JSON leave out Status. The two select box
        // filters give the bracket keys fn_status and fn_name.
        def.setJson("{\"id\":\"items\",\"pageSize\":2,"
                + "\"binder\":{\"className\":\"" + AdvancedFormRowDataListBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"item\"}},"
                + "\"columns\":[{\"id\":\"c1\",\"name\":\"name\",\"label\":\"Name\"},{\"id\":\"c2\",\"name\":\"amount\",\"label\":\"Amount, RM\"},"
                + "{\"id\":\"c3\",\"name\":\"status\",\"label\":\"Status\",\"hidden\":\"true\"}],"
                + "\"filters\":[{\"name\":\"status\",\"type\":" + selectBox + "},{\"name\":\"name\",\"type\":" + selectBox + "}]}");
        context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).add(def);
    }

    static void user(String username, String firstName, String lastName, int active) {
        User user = new User();
        user.setId(username);
        user.setUsername(username);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setEmail(username + "@example.com");
        user.setActive(active);
        context.getBean("userDao", UserDao.class).addUser(user);
    }

    /**
     * kv holds names and values in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    static FormRow row(String id, String... kv) {
        FormRow r = new FormRow();
        r.setId(id);
        for (int i = 0; i < kv.length; i += 2) {
            r.setProperty(kv[i], kv[i + 1]);
        }
        return r;
    }

    @AfterAll
    static void stop() throws Exception {
        // The current app is cleared before shutdown so it does not stay set after this class.
        AppUtil.setCurrentAppDefinition(null);
        felix.stop();
        context.close();
    }

    static String hash(String content) {
        // No assignment is passed and the last two arguments are null, so tokens resolve without
        // an assignment.
        return AppUtil.processHashVariable(content, null, null, null);
    }

    @Test
    void appDefGivesTheCurrentAppsDefinitionValues() {
        assertEquals("hr 2 Human Resources true", hash("#appDef.appId# #appDef.version# #appDef.name# #appDef.published#"));
        // An attribute the plugin does not know leaves the whole token unchanged.
        assertEquals("#appDef.nothing#", hash("#appDef.nothing#"));
    }

    @Test
    void beanshellRunsTheEnvironmentVariablesScriptWithParameters() {
        EnvironmentVariable env = new EnvironmentVariable();
        env.setId("calc");
        env.setAppDefinition(app);
        // The script reads its bracket parameters a=1&b=2 as arrays, a[0] and b[0], giving 1 + 2 =
        // 3; the #appDef.name# inside the script comes out as the app name.
        env.setValue("return \"#appDef.name#: \" + (Integer.parseInt(a[0]) + Integer.parseInt(b[0]));");
        context.getBean("environmentVariableDao", EnvironmentVariableDao.class).add(env);
        assertEquals("Human Resources: 3", hash("#beanshell.calc[a=1&b=2]#"));
        assertEquals("[]", "[" + hash("#beanshell.missing#") + "]");
    }

    @Test
    void datalistGivesRowsCountsAndColumnFiguresWithFilters() {
        // total counts all 4 rows, while size counts the first page: 2 rows with pageSize 2.
        assertEquals("4 2", hash("#datalist.total.items# #datalist.size.items#"));
        // fn_ followed by a filter name sets that filter; status open matches Desk and Chair.
        assertEquals("2", hash("#datalist.total.items[fn_status=open]#"));
        // The CSV header holds the visible column labels, with "Amount, RM" quoted for its comma,
        // followed by one line per row, each ending in a line break; Lamp's "x" is printed as it
        // is.
        assertEquals("Name,\"Amount, RM\"\nLamp,x\n", hash("#datalist.csv.items[fn_status=closed]#"));
        // a quote or line break in a value is quoted; a whole sum beyond the int range is printed as it is
        assertEquals("Name,\"Amount, RM\"\n\"Rug \"\"XL\"\"\nwool\",3000000000\n", hash("#datalist.csv.items[fn_status=sold]#"));
        assertEquals("3000000000", hash("#datalist.col.sum.items.c2[fn_status=sold]#"));
        // JSON gives one object per row, keyed by column label and without the hidden Status, so
        // Chair's object has 2 keys.
        JSONArray json = new JSONArray(hash("#datalist.json.items[fn_name=Chair]#"));
        assertEquals(1, json.length());
        assertEquals("35", json.getJSONObject(0).getString("Amount, RM"));
        assertEquals(2, json.getJSONObject(0).length());
        String html = hash("#datalist.html.items[fn_name=Desk]#");
        assertTrue(html.startsWith("<table") && html.contains(">Desk</td>") && !html.contains("Status"), html);
        // For the two open amounts, 100 and 35: the sum is 135, the average is 135 / 2 = 67.5, and
        // col.csv joins the values with ", ".
        assertEquals("135 67.5 100, 35", hash("#datalist.col.sum.items.c2[fn_status=open]# #datalist.col.avg.items.c2[fn_status=open]# #datalist.col.csv.items.c2[fn_status=open]#"));
        DatalistDefinition nested = new DatalistDefinition();
        nested.setId("nested");
        nested.setAppDefinition(app);
        // nested formats its status column with NestedDatalistFormatter over items, keyed on
        // status.
        nested.setJson("{\"id\":\"nested\",\"binder\":{\"className\":\"" + AdvancedFormRowDataListBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"item\"}},"
                + "\"columns\":[{\"id\":\"c1\",\"name\":\"name\",\"label\":\"Name\"},{\"id\":\"c3\",\"name\":\"status\",\"label\":\"Same status\",\"format\":"
                + "{\"className\":\"" + NestedDatalistFormatter.class.getName() + "\",\"properties\":{\"datalistId\":\"items\",\"foreignKey\":\"status\"}}}],"
                + "\"filters\":[{\"name\":\"name\",\"type\":{\"className\":\"" + SelectBoxDataListFilterType.class.getName() + "\"}}]}");
        context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).add(nested);
        // In JSON the nested column is an array of inner rows, each keyed by the inner list's own
        // labels.
        JSONArray sameStatus = new JSONArray(hash("#datalist.json.nested[fn_name=Desk]#")).getJSONObject(0).getJSONArray("Same status");
        assertEquals(2, sameStatus.length()); // the items on the first page whose status is Desk's
        assertEquals("Chair", sameStatus.getJSONObject(1).getString("Name"));
        assertEquals(1, new JSONArray(hash("#datalist.json.nested[fn_name=Lamp]#")).getJSONObject(0).length()); // none: the column is left out
        // The CSV prints the outer table, then a blank line, then the inner table with its own
        // header.
        assertTrue(hash("#datalist.csv.nested[fn_name=Desk]#").startsWith("Name,Same status\nDesk,open\n\nName,\"Amount, RM\"\nDesk,100\nChair,35\n"));
        String unparsed = "#datalist.total.items[fn_status={requestParam.s}]#"; // a nested variable left unparsed
        assertEquals(unparsed, hash(unparsed));
    }

    /**
     * Builds the JSON property pairs for driver, URL, user, password and table that both database
     * wizard binders in the emp form share.
     */
    static String jdbc(String table) {
        return "\"jdbcDriver\":\"org.mariadb.jdbc.Driver\",\"jdbcUrl\":\"jdbc:mariadb://127.0.0.1:3306/prinevik\",\"jdbcUser\":\"prinevik\","
                + "\"jdbcPassword\":\"prinevik\",\"tableName\":\"" + table + "\"";
    }

    @Test
    void binderGivesTheFieldAsTheLoadBinderLoadsItWithOptionLabels() throws Exception {
        // Both tables are dropped and recreated on each run, so they hold exactly the two
        // employees and two countries inserted here.
        try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/prinevik", "prinevik", "prinevik"); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS hv_emp");
            st.execute("CREATE TABLE hv_emp (code VARCHAR(10) PRIMARY KEY, name VARCHAR(50), country VARCHAR(10))");
            st.execute("INSERT INTO hv_emp VALUES ('E1','Alice','MY'),('E2','Bob #2','SG')");
            st.execute("DROP TABLE IF EXISTS hv_country");
            st.execute("CREATE TABLE hv_country (code VARCHAR(10) PRIMARY KEY, name VARCHAR(50))");
            st.execute("INSERT INTO hv_country VALUES ('MY','Malaysia'),('SG','Singapore')");
        }
        FormDefinition def = new FormDefinition();
        def.setId("emp");
        def.setAppDefinition(app);
        // The load binder reads hv_emp by the key column code; country also gets an options binder
        // over hv_country, with code as the value and name as the label.
        def.setJson("{\"className\":\"" + Form.class.getName() + "\",\"properties\":{\"id\":\"emp\"},"
                + "\"loadBinder\":{\"className\":\"" + DatabaseWizardLoadBinder.class.getName() + "\",\"properties\":{" + jdbc("hv_emp") + ",\"keyColumn\":\"code\"}},"
                + "\"elements\":[{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"name\"}},"
                + "{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"country\"},"
                + "\"optionsBinder\":{\"className\":\"" + DatabaseWizardOptionsBinder.class.getName() + "\",\"properties\":{" + jdbc("hv_country")
                + ",\"valueColumn\":\"code\",\"labelColumn\":\"name\"}}}]}");
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);

        // The bracket key picks the record. The tokens give the name from the current app's form,
        // the same form's country with the app id hr given, and the options form, which turns MY
        // into its label Malaysia.
        assertEquals("Alice MY Malaysia", hash("#binder.emp.name[E1]# #binder.hr.emp.country[E1]# #binder.options.emp.country[E1]#"));
        // An empty key or an unknown field gives an empty string.
        assertEquals("[]", "[" + hash("#binder.emp.name[]#") + "]");
        assertEquals("[]", "[" + hash("#binder.emp.nothing[E1]#") + "]");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("id", "E2");
        WorkflowUtil.setHttpServletRequest(request);
        try {
            // Without a bracket, the key comes from the request parameter id, E2; the "#" in "Bob
            // #2" comes out as "&#35;", and SG comes out as Singapore.
            assertEquals("Bob &#35;2 Singapore", hash("#binder.emp.name# #binder.options.emp.country#"));
            // an empty key in the request: the assignment's process (with no link) names the record
            request.setParameter("id", "");
            WorkflowAssignment assignment = new WorkflowAssignment();
            assignment.setProcessId("E1");
            // With an empty id parameter, the key is the assignment's process id, E1, which gives
            // Alice.
            assertEquals("Alice", AppUtil.processHashVariable("#binder.emp.name#", assignment, null, null));
        } finally {
            WorkflowUtil.setHttpServletRequest(null);
        }
        // With no bracket key, request or assignment there is no record key, and the token is left
        // as it is.
        assertEquals("#binder.emp.name#", hash("#binder.emp.name#")); // no record to load
    }

    @Test
    void statsGivesPlatformFigures() throws Exception {
        // crm is saved unpublished beside hr, giving 1 published app, 1 unpublished app and 2 apps
        // in all.
        AppDefinition crm = new AppDefinition();
        crm.setAppId("crm");
        crm.setVersion(1L);
        crm.setName("CRM");
        context.getBean("appDefinitionDao", AppDefinitionDao.class).saveOrUpdate(crm);
        // The two health checks are registered as services so #stats.ResponseTimesCheck# and the
        // grouped scores resolve, here to 100.
        for (GovHealthCheckAbstract check : new GovHealthCheckAbstract[] {new ResponseTimesCheck(), new ErrorRateCheck()}) {
            felix.getBundleContext().registerService(check.getClass().getName(), check, null);
        }
        // Port 0 lets the server take any free port; the request's server name is then set to the
        // host the server reports.
        Server server = Host.startWeb(context, 0);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName(server.getURI().getHost()); // the host name the platform is called by
        WorkflowUtil.setHttpServletRequest(request);
        try {
            assertEquals("1 1 1 2", hash("#stats.nodeCount# #stats.publishedAppCount# #stats.unpublishedAppCount# #stats.app.total#"));
            assertEquals("1 1", hash("#stats.runningProcess# #stats.completedProcess#"));
            assertEquals("CRM, Human Resources|0, 1|1", hash("#stats.appList#|#stats.list.countPerApp#|#stats.list.total#"));
            assertEquals("2 1 3", hash("#stats.user.active# #stats.user.inactive# #stats.user.total#"));
            assertEquals("Group One 2 1", hash("#stats.groupList# #stats.group.countPerGroup# #stats.group.total#"));
            assertEquals("100 100 100", hash("#stats.ResponseTimesCheck# #stats.performance# #stats.qualityAssurance#"));

            // The count is read before and after, so the check holds whatever count earlier
            // requests left; each of the two requests adds one.
            int before = Integer.parseInt(hash("#stats.transactionCount#"));
            for (int i = 0; i < 2; i++) {
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.getURI() + "web/json/plugin/none/service")).build(), HttpResponse.BodyHandlers.ofString());
            }
            assertEquals(before + 2, Integer.parseInt(hash("#stats.transactionCount#")));
            assertTrue(hash("#stats.listOfTransactionApps#").contains("<span class='app-name'>Others</span>"));
        } finally {
            WorkflowUtil.setHttpServletRequest(null);
            // The server is stopped and the request is cleared in finally, even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    void uiListCountGivesTheRowCountOfAMenusList() {
        UserviewDefinition def = new UserviewDefinition();
        def.setId("uv1");
        def.setAppDefinition(app);
        // uv1 has one category with three menus: m1 over items with the custom id items, m2 over
        // the list open, and an inbox menu.
        def.setJson("{\"properties\":{\"id\":\"uv1\"},\"categories\":[{\"properties\":{\"id\":\"c1\"},\"menus\":["
                + "{\"className\":\"" + CrudMenu.class.getName() + "\",\"properties\":{\"id\":\"m1\",\"customId\":\"items\",\"datalistId\":\"items\"}},"
                + "{\"className\":\"" + CrudMenu.class.getName() + "\",\"properties\":{\"id\":\"m2\",\"datalistId\":\"open\"}},"
                + "{\"className\":\"" + InboxMenu.class.getName() + "\",\"properties\":{\"id\":\"inbox\"}}]}]}");
        context.getBean("userviewDefinitionDao", UserviewDefinitionDao.class).add(def);
        // a second CrudMenu in the same userview, over a list of the open items only, is counted with its own settings
        DatalistDefinition open = new DatalistDefinition();
        open.setId("open");
        open.setAppDefinition(app);
        // open runs SQL on the form's table for the rows with status open, Desk and Chair, so it
        // counts 2 where items counts 4.
        open.setJson("{\"id\":\"open\",\"binder\":{\"className\":\"" + JdbcDataListBinder.class.getName() + "\",\"properties\":{\"jdbcDatasource\":\"default\","
                + "\"sql\":\"SELECT id, c_name FROM app_fd_hv_item WHERE c_status = 'open'\",\"primaryKey\":\"id\"}}}");
        context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).add(open);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The userview id comes from the request, so #uiListCount.m1# can name a menu without
        // naming uv1.
        request.setParameter("userviewId", "uv1");
        WorkflowUtil.setHttpServletRequest(request);
        WorkflowUserManager users = context.getBean("workflowUserManager", WorkflowUserManager.class);
        users.setCurrentThreadUser("ann");
        try {
            // items by custom id and m1 by menu id both give the 4 rows of items; the unknown id
            // none gives 0; the inbox counts ann's 1 assignment; m2 counts its own list's 2 open
            // rows.
            assertEquals("4 4 0 1 2", hash("#uiListCount.uv1.items# #uiListCount.m1# #uiListCount.uv1.none# #uiListCount.uv1.inbox# #uiListCount.uv1.m2#"));
            users.setCurrentThreadUser("bob");
            // bob has no assignment, so the same inbox menu gives 0.
            assertEquals("0", hash("#uiListCount.uv1.inbox#"));
        } finally {
            // The thread user and request are cleared so later tests run without them.
            users.clearCurrentThreadUser();
            WorkflowUtil.setHttpServletRequest(null);
        }
    }

    @Test
    void usersGivesTheAttributeOfTheUnitsUsers() {
        // Full names are joined with ";", and comparing them as sets makes the check independent
        // of order.
        assertEquals(Set.of("Ann Lee", "Bob"), Set.of(hash("#users.group.g1.fullName#").split(";")));
        // Only cid has the grade senior, so a single email is returned.
        assertEquals("cid@example.com", hash("#users.grade.senior.email#"));
        // A unit with no users gives an empty string.
        assertEquals("", hash("#users.department.none.username#"));
        // An attribute that is not offered, such as password, leaves the token unchanged.
        assertEquals("#users.group.g1.password#", hash("#users.group.g1.password#"));
    }
}
