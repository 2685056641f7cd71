/*
 * Exercises the workflow plugins against one shared fixture: the process status menu, the process
 * status datalist formatter with its nonce-guarded web endpoint, the process hash variable, the
 * SLA report menu and the datalist inbox menu. start() builds the Spring context and OSGi
 * framework and registers the hash variable as a service. It then creates four users, seeds two
 * leave processes for record r1 with times relative to now, and stores a label for the process.
 * Each test has the current app definition set by the @BeforeEach hook and picks the thread's user
 * with login before rendering. The fixture is static, so processes, links and forms added by one
 * test stay for the others.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.plugin.enterprise.PermissionsAndHashVariablesTest.user;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.DispatcherType;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.MessageDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.Message;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.dao.WorkflowProcessLinkDao;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

class WorkflowPluginsTest {

    /**
     * One hour in milliseconds; all fixture times are multiples of it subtracted from now.
     */
    static final long HOUR = 3600000L;

    static GenericApplicationContext context;
    static Felix felix;
    static WorkflowManager wm;
    /**
     * App crm version 1. It is set as the current app before each test and attached to the label,
     * the form definitions and the datalist.
     */
    static AppDefinition appDef = new AppDefinition();

    /**
     * Record r1 has two leave processes: p1 is running (its approval by bob is an hour overdue), p2 was
     * finished and purged from the engine, so only its audit trail is left.
     */
    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        // Registered in the framework's service registry so the hash variable plugin is available
        // when #process...# keys are processed.
        felix.getBundleContext().registerService(ProcessHashVariable.class.getName(), new ProcessHashVariable(), null);
        wm = context.getBean("workflowManager", WorkflowManager.class);
        appDef.setAppId("crm");
        appDef.setVersion(1L);
        user(context, "ann", "ROLE_ADMIN");
        user(context, "bob", "ROLE_USER");
        user(context, "cid", "ROLE_USER");
        user(context, "dan", "ROLE_USER");

        // Worked times: p1's approve was created 4h ago and was due 1h ago, and it is still open,
        // so it is one hour late. p2's approve was created 8h ago, due 6h ago and closed 7h ago,
        // so one of its two hours was left.
        long now = System.currentTimeMillis();
        process("p1", "ann", new Date(now - 5 * HOUR), null);
        activity("p1_submit", "p1", "submit", "Submit", "closed.completed", now - 5 * HOUR, now - 4 * HOUR, null, "ann");
        activity("p1_approve", "p1", "approve", "Approve", "open.running", now - 4 * HOUR, null, now - HOUR, "bob");
        process("p2", "cid", new Date(now - 9 * HOUR), new Date(now - 7 * HOUR));
        activity("p2_submit", "p2", "submit", "Submit", "closed.completed", now - 9 * HOUR, now - 8 * HOUR, null, "cid");
        activity("p2_approve", "p2", "approve", "Approve", "closed.completed", now - 8 * HOUR, now - 7 * HOUR, now - 6 * HOUR, "ann");
        WorkflowProcessLinkDao links = context.getBean("workflowProcessLinkDao", WorkflowProcessLinkDao.class);
        links.addWorkflowProcessLink("r1", "p1");
        links.addWorkflowProcessLink("r1", "p2");
        wm.removeProcessInstance("p2");

        // The message key plabel.crm#leave in the app locale gives the label "Leave request",
        // which the status menu shows as the process heading.
        Message label = new Message();
        label.setMessageKey("plabel.crm#leave");
        label.setLocale(AppUtil.getAppLocale());
        label.setMessage("Leave request");
        label.setAppDefinition(appDef);
        context.getBean("messageDao", MessageDao.class).add(label);
    }

    /**
     * Every process shares definition id crm#1#leave, so one SLA report covers them all. A null
     * finish time makes the process open.running, and any other value makes it closed.completed.
     */
    static void process(String id, String requester, Date started, Date finished) {
        WorkflowProcess p = new WorkflowProcess();
        p.setId("crm#1#leave");
        p.setInstanceId(id);
        p.setName("Leave");
        p.setPackageId("crm");
        p.setVersion("1");
        p.setState(finished == null ? "open.running" : "closed.completed");
        p.setRequesterId(requester);
        p.setStartedTime(started);
        p.setFinishTime(finished);
        wm.addProcess(p);
    }

    /**
     * finished and due are boxed so null can mean still open or no due date. Only finished
     * activities get a performer and an accepted user. The assignee string becomes a single array
     * element even when it lists several users separated by semicolons.
     */
    static void activity(String id, String processId, String defId, String name, String state, long created, Long finished, Long due, String assignee) {
        WorkflowActivity a = new WorkflowActivity();
        a.setId(id);
        a.setProcessId(processId);
        a.setActivityDefId(defId);
        a.setName(name);
        a.setState(state);
        a.setType("normal");
        a.setCreatedTime(new Date(created));
        a.setFinishTime(finished != null ? new Date(finished) : null);
        a.setDue(due != null ? new Date(due) : null);
        a.setAssignmentUsers(new String[] {assignee});
        if (finished != null) {
            a.setPerformer(assignee);
            a.setNameOfAcceptedUser(assignee);
        }
        wm.addActivity(a);
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    @BeforeEach
    void app() {
        // The plugins resolve forms, lists and messages against the current app, so it is set to
        // crm version 1 before each test.
        AppUtil.setCurrentAppDefinition(appDef);
    }

    static void login(String username) {
        // Sets the user only for the calling thread. The web test therefore repeats this inside a
        // filter, because the server handles requests on its own threads.
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser(username);
    }

    static String processStatus(String viewPermission) {
        // Renders the status menu for record r1 as a list with sla, duedate and delay details, and
        // only the view permission varies. Map.of is immutable, so it is copied into a HashMap
        // that the plugin's property setters can change.
        ProcessStatusMenu menu = (ProcessStatusMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(ProcessStatusMenu.class.getName());
        menu.setProperties(new HashMap<String, Object>(Map.of("id", "ps", "recordId", "r1", "layout", "list",
                "additionalInfo", "sla;duedate;delay", "viewPermission", viewPermission)));
        return menu.getRenderPage();
    }

    @Test
    void processStatusMenuShowsTheRunningAndTheAuditedProcessOfTheRecordToItsPerformers() {
        login("bob");
        String page = processStatus("performers");
        // bob is assigned p1's approval, so under "performers" he sees both processes, including
        // the removed p2.
        assertTrue(page.contains("data-id=\"p1\" data-state=\"open.running\"") && page.contains("data-id=\"p2\" data-state=\"closed.completed\""), page);
        assertTrue(page.contains("<h4>Leave request</h4>"), page);
        // p1's approval is overdue (red, an hour late); p2's closed approval shows its due date but no service level
        assertTrue(page.matches("(?s).*Approve</span>.*<span class=\"assignees\">bob</span>.*sla_red.*<span class=\"delay\">1h( 0m)?.*"), page);
        // Splitting on the class prefix counts the sla elements: exactly one, for p1's overdue
        // approval.
        assertEquals(1, page.split("class=\"sla ").length - 1, page);
        assertTrue(page.matches("(?s).*data-id=\"p2\".*<span class=\"performer\">ann</span>.*"), page);

        login("dan");
        // dan requested nothing, performed nothing and is not an admin, so no process is listed;
        // with "all" he sees p1.
        assertFalse(processStatus("performers;requester;admin").contains("class=\"process\""));
        assertTrue(processStatus("all").contains("data-id=\"p1\""));
    }

    @Test
    void processStatusMenuShowsTheProcessToEachOfAnActivitysAcceptedUsers() {
        long now = System.currentTimeMillis();
        process("p3", "ann", new Date(now - 2 * HOUR), new Date(now - HOUR));
        // The single assignee string bob;dan names two accepted users, and dan must count as a
        // performer though he is named second.
        activity("p3_review", "p3", "review", "Review", "closed.completed", now - 2 * HOUR, now - HOUR, null, "bob;dan");
        context.getBean("workflowProcessLinkDao", WorkflowProcessLinkDao.class).addWorkflowProcessLink("r3", "p3");
        login("dan");
        ProcessStatusMenu menu = (ProcessStatusMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(ProcessStatusMenu.class.getName());
        menu.setProperties(new HashMap<String, Object>(Map.of("id", "ps", "recordId", "r3", "layout", "list", "viewPermission", "performers")));
        assertTrue(menu.getRenderPage().contains("data-id=\"p3\""));
    }

    /** The form id (table wf_id) of one field, title, holding the rows {id, title}. */
    static void titles(String id, String[][] titles) {
        FormDefinition form = new FormDefinition();
        form.setId(id);
        form.setTableName("wf_" + id);
        form.setAppDefinition(appDef);
        form.setJson("{\"className\":\"org.prinevik.apps.form.model.Form\",\"properties\":{\"id\":\"" + id + "\",\"tableName\":\"wf_" + id + "\"},"
                + "\"elements\":[{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"title\",\"label\":\"Title\"}}]}");
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(form);
        FormRowSet rows = new FormRowSet();
        for (String[] r : titles) {
            FormRow row = new FormRow();
            row.setId(r[0]);
            row.setProperty("title", r[1]);
            rows.add(row);
        }
        // The rows are stored for app crm version 1 under their own ids, which the binder later
        // returns as record ids.
        context.getBean("appService", AppService.class).storeFormData("crm", "1", id, rows, null);
    }

    @Test
    void processStatusFormatterCellsLoadEachRecordsProcessStatusFromTheHostBehindTheirNonce() throws Exception {
        // r1's leave processes ran, r2 has none
        titles("request", new String[][] {{"r1", "Holiday"}, {"r2", "Course"}});
        // Builds the list directly from JSON. An advanced binder reads the rows of form request,
        // and the Status column formats each row's id with the process status formatter, process
        // names hidden.
        DataList list = context.getBean("dataListService", DataListService.class).fromJson("{\"id\":\"requests\",\"binder\":{\"className\":\""
                + AdvancedFormRowDataListBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"request\"}},\"columns\":[{\"name\":\"title\",\"label\":\"Title\"},"
                + "{\"name\":\"id\",\"label\":\"Status\",\"format\":{\"className\":\"" + ProcessStatusDatalistFormatter.class.getName() + "\",\"properties\":{\"showProcessName\":\"false\"}}}]}");
        DataListColumn status = list.getColumns()[1];
        // With this request parameter map set, the formatter returns the bare value r1 instead of
        // markup. Clearing the map makes the template render the HTML cells.
        list.setRequestParamMap(Map.of("e", new String[] {"csv"}, "6578706f7274", new String[] {"1"}));
        assertEquals("r1", status.getFormats().iterator().next().format(list, status, Map.of("id", "r1"), "r1"));
        list.setRequestParamMap(null);
        SimpleListTemplate template = (SimpleListTemplate) context.getBean("pluginManager", PluginManager.class).getPlugin(SimpleListTemplate.class.getName());
        template.setDatalist(list);
        // The mock request is bound only while the template renders and unbound right after, so
        // later tests see no leftover request.
        WorkflowUtil.setHttpServletRequest(new MockHttpServletRequest());
        String html = template.getTemplate();
        WorkflowUtil.setHttpServletRequest(null);
        // Each cell carries a data-url and its record id. The map keeps one URL per record, and
        // both r1 and r2 must produce one.
        Matcher cell = Pattern.compile("<span class=\"process_status_dl_container\" data-url=\"([^\"]+)\" data-record-id=\"(r\\d)\">").matcher(html);
        Map<String, String> urls = new HashMap<String, String>();
        while (cell.find()) {
            urls.put(cell.group(2), cell.group(1));
        }
        assertEquals(Set.of("r1", "r2"), urls.keySet(), html);
        // The page must include the formatter's script, served under the plugin's own path.
        assertTrue(html.contains("<script src=\"/plugin/" + ProcessStatusDatalistFormatter.class.getName() + "/js/processStatusFormatter.js\">"), html);

        // Port 0 lets the server take any free port, and get() resolves paths against
        // server.getURI().
        Server server = Host.startWeb(context, 0);
        // the platform's sign-in meets the licence check, which refuses: the test begins behind it, with bob signed in on the Host's requests
        server.getDescendant(ServletContextHandler.class).addFilter((request, response, chain) -> {
            login("bob");
            try {
                chain.doFilter(request, response);
            } finally {
                context.getBean("workflowUserManager", WorkflowUserManager.class).clearCurrentThreadUser();
            }
        }, "/*", EnumSet.of(DispatcherType.REQUEST));
        try {
            // The record id is appended to the cell URL. r1's response is a full HTML page with
            // both processes and, with showProcessName false, no <h4> heading.
            HttpResponse<String> r1 = get(server, urls.get("r1") + "&_rid=r1");
            assertEquals(200, r1.statusCode());
            assertTrue(r1.body().startsWith("<!DOCTYPE html>") && r1.body().contains("data-id=\"p1\"") && r1.body().contains("data-id=\"p2\""), r1.body());
            assertTrue(r1.body().matches("(?s).*Submit.*Approve</span>.*<span class=\"assignees\">bob</span>.*") && !r1.body().contains("<h4>"), r1.body());
            HttpResponse<String> r2 = get(server, urls.get("r2") + "&_rid=r2");
            // r2 has no linked process, so the page has a body but no process entries.
            assertTrue(r2.statusCode() == 200 && r2.body().contains("<body>") && !r2.body().contains("data-id="), r2.body());
            // the list and the view permission are bound to the nonce: another list's id or a changed (encrypted) permission is refused
            assertEquals(403, get(server, urls.get("r2").replace("_lid=requests", "_lid=leaves") + "&_rid=r2").statusCode());
            // replaceFirst swaps only the _vp value, putting in a validly encrypted and
            // URL-encoded "all", and the request is still refused with 403.
            assertEquals(403, get(server, urls.get("r1").replaceFirst("_vp=[^&]+", "_vp=" + URLEncoder.encode(SecurityUtil.encrypt("all"), "UTF-8")) + "&_rid=r1").statusCode());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    static HttpResponse<String> get(Server server, String path) throws Exception {
        // A new client per call; the body is read as a string for the assertions.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void processHashVariableAnswersProcessAndActivityAttributes() {
        WorkflowAssignment assignment = new WorkflowAssignment();
        assignment.setProcessId("p1");
        // The assignment supplies the process id p1. The expected string shows
        // processDefIdWithoutVersion dropping the 1 from crm#1#leave, and recordId giving r1 from
        // the process link.
        assertEquals("Leave|crm|crm#leave|open.running|bob|r1", AppUtil.processHashVariable("#process.processName#|#process.appId#|#process.processDefIdWithoutVersion#"
                + "|#process.activityInst.approve.state#|#process.activityInst.approve.assignmentUsers#|#process.recordId#", assignment, null, null));
        // by process instance id, without an assignment: the approval is an hour overdue
        long delay = Long.parseLong(AppUtil.processHashVariable("#process.activityInst.approve.delayInSeconds[p1]#", null, null, null));
        // approve was due one hour ago, so the delay is at least 3600 seconds; the 3700 bound
        // leaves time for the test itself.
        assertTrue(delay >= 3600 && delay < 3700, Long.toString(delay));
        // p2 was removed from the engine, so its process name resolves to an empty string while
        // p1's requester is ann.
        assertEquals("ann|", AppUtil.processHashVariable("#process.processRequesterId[p1]#|#process.processName[p2]#", null, null, null));
    }

    @Test
    void slaReportMenuReportsEachProcesssActivitiesAgainstTheirServiceLevel() {
        SlaReportMenu menu = (SlaReportMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(SlaReportMenu.class.getName());
        // This definition id matches every process created by process().
        menu.setProperties(new HashMap<String, Object>(Map.of("processDefId", "crm#1#leave")));
        String page = menu.getRenderPage();
        // p1's approval (engine) is overdue; p2's (audit trail only) was done with half its time left; submissions have no due date
        assertTrue(page.matches("(?s).*data-id=\"p1\".*<td>Approve</td><td>open.running</td>.*sla_red.*data-id=\"p2\".*<td>Approve</td><td>closed.completed</td>.*sla_green.*"), page);
        // Exactly two sla elements, one per approval; the submissions have no due date.
        assertEquals(2, page.split("class=\"sla ").length - 1, page);
        menu.setProperty("processDefId", "crm#1#expense");
        // No process has this definition id, so no table is rendered.
        assertFalse(menu.getRenderPage().contains("<table"));
    }

    @Test
    void dataListInboxMenuListsTheRecordsOfTheUsersAssignmentsThroughTheDataList() {
        // A running p3 whose approval is open for cid and has no due date.
        process("p3", "ann", new Date(), null);
        activity("p3_approve", "p3", "approve", "Approve", "open.running", System.currentTimeMillis(), null, null, "cid");
        // Row ids equal process instance ids, which lets the inbox match assignments to rows: p1
        // to Holiday, p3 to Trip, and p9, which has no process, to Course.
        titles("leave", new String[][] {{"p1", "Holiday"}, {"p3", "Trip"}, {"p9", "Course"}});
        DatalistDefinition list = new DatalistDefinition();
        list.setId("leaveInbox");
        list.setAppDefinition(appDef);
        list.setJson("{\"id\":\"leaveInbox\",\"binder\":{\"className\":\"" + AdvancedFormRowDataListBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"leave\"}},"
                + "\"columns\":[{\"name\":\"title\",\"label\":\"Title\"}]}");
        context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).add(list);

        DataListInboxMenu menu = (DataListInboxMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(DataListInboxMenu.class.getName());
        // processId leave selects assignments of the leave process; expense, set at the end,
        // matches none.
        menu.setProperties(new HashMap<String, Object>(Map.of("datalistId", "leaveInbox", "processId", "leave")));
        AppUtil.setCurrentAppDefinition(appDef);
        login("bob");
        // bob's only open assignment is p1_approve, so only Holiday is listed. Trip belongs to
        // cid, and Course to no assignment.
        String page = menu.getRenderPage();
        assertTrue(page.contains("<th>Title</th>") && page.contains("activityId=p1_approve\">Approve</a></td><td>Holiday</td>"), page);
        assertFalse(page.contains("Trip") || page.contains("Course"), page);
        login("cid");
        page = menu.getRenderPage();
        assertTrue(page.contains("activityId=p3_approve\">Approve</a></td><td>Trip</td>") && !page.contains("Holiday"), page);

        // the task link opens cid's assignment in the record's form; a post stores the record and completes the task
        menu.setRequestParameters(new HashMap<String, Object>(Map.of("_mode", "assignment", "activityId", "p3_approve")));
        page = menu.getRenderPage();
        assertTrue(page.contains("action=\"?_mode=assignment&amp;activityId=p3_approve\" method=\"post\"><input type=\"hidden\" name=\"title\" value=\"Trip\"/>"), page);
        MockHttpServletRequest post = new MockHttpServletRequest("POST", "/inbox");
        post.addParameter("title", "Trip to Rome");
        // With a POST request bound, the render stores the posted title and completes the
        // activity, then returns to the list, where Trip no longer appears.
        WorkflowUtil.setHttpServletRequest(post);
        page = menu.getRenderPage();
        WorkflowUtil.setHttpServletRequest(null);
        assertTrue(page.contains("<th>Title</th>") && !page.contains("Trip"), page);
        assertEquals("Trip to Rome", context.getBean("appService", AppService.class).loadFormData("crm", "1", "leave", "p3").get(0).getProperty("title"));
        // The engine now reports the approval closed, confirming the post completed the task.
        assertEquals("closed.completed", wm.getRunningActivityInfo("p3_approve").getState());
        menu.setProperty("processId", "expense");
        assertFalse(menu.getRenderPage().contains("Trip"));
    }
}
