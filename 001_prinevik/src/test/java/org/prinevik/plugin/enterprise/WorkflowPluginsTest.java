package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.Felix;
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
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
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
import org.springframework.mock.web.MockHttpServletResponse;

class WorkflowPluginsTest {

    static final long HOUR = 3600000L;

    static GenericApplicationContext context;
    static Felix felix;
    static WorkflowManager wm;
    static AppDefinition appDef = new AppDefinition();

    /**
     * Record r1 has two leave processes: p1 is running (its approval by bob is an hour overdue), p2 was
     * finished and purged from the engine, so only its audit trail is left.
     */
    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        felix.getBundleContext().registerService(ProcessHashVariable.class.getName(), new ProcessHashVariable(), null);
        wm = context.getBean("workflowManager", WorkflowManager.class);
        appDef.setAppId("crm");
        appDef.setVersion(1L);
        user("ann", "ROLE_ADMIN");
        user("bob", "ROLE_USER");
        user("cid", "ROLE_USER");
        user("dan", "ROLE_USER");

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

        Message label = new Message();
        label.setMessageKey("plabel.crm#leave");
        label.setLocale(AppUtil.getAppLocale());
        label.setMessage("Leave request");
        label.setAppDefinition(appDef);
        context.getBean("messageDao", MessageDao.class).add(label);
    }

    static void user(String username, String roleId) {
        Role role = new Role();
        role.setId(roleId);
        User user = new User();
        user.setId(username);
        user.setUsername(username);
        user.setRoles(Set.of(role));
        context.getBean("userDao", UserDao.class).addUser(user);
    }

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
        AppUtil.setCurrentAppDefinition(appDef);
    }

    static void login(String username) {
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser(username);
    }

    static String processStatus(String viewPermission) {
        ProcessStatusMenu menu = (ProcessStatusMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(ProcessStatusMenu.class.getName());
        menu.setProperties(new HashMap<String, Object>(Map.of("id", "ps", "recordId", "r1", "layout", "list",
                "additionalInfo", "sla;duedate;delay", "viewPermission", viewPermission)));
        return menu.getRenderPage();
    }

    @Test
    void processStatusMenuShowsTheRunningAndTheAuditedProcessOfTheRecordToItsPerformers() {
        login("bob");
        String page = processStatus("performers");
        assertTrue(page.contains("data-id=\"p1\" data-state=\"open.running\"") && page.contains("data-id=\"p2\" data-state=\"closed.completed\""), page);
        assertTrue(page.contains("<h4>Leave request</h4>"), page);
        // p1's approval is overdue (red, an hour late); p2's closed approval shows its due date but no service level
        assertTrue(page.matches("(?s).*Approve</span>.*<span class=\"assignees\">bob</span>.*sla_red.*<span class=\"delay\">1h( 0m)?.*"), page);
        assertEquals(1, page.split("class=\"sla ").length - 1, page);
        assertTrue(page.matches("(?s).*data-id=\"p2\".*<span class=\"performer\">ann</span>.*"), page);

        login("dan");
        assertFalse(processStatus("performers;requester;admin").contains("class=\"process\""));
        assertTrue(processStatus("all").contains("data-id=\"p1\""));
    }

    @Test
    void processStatusFormatterServesTheRowsProcessStatusBehindItsNonce() throws Exception {
        login("bob");
        ProcessStatusDatalistFormatter formatter = (ProcessStatusDatalistFormatter) context.getBean("pluginManager", PluginManager.class)
                .getPlugin(ProcessStatusDatalistFormatter.class.getName());
        formatter.setProperties(new HashMap<String, Object>(Map.of("showProcessName", "false")));
        DataList list = new DataList();
        list.setId("leaves");
        list.setBinder(new ExternalDirectoryDatalistBinder());
        DataListColumn column = new DataListColumn("id", "Status", false, false);
        MockHttpServletRequest page = new MockHttpServletRequest();
        page.setContextPath("/w");
        WorkflowUtil.setHttpServletRequest(page);
        String cell;
        try {
            list.setRequestParamMap(Map.of("e", new String[] {"csv"}, "6578706f7274", new String[] {"1"}));
            assertEquals("r1", formatter.format(list, column, Map.of("id", "r1"), "r1"));
            list.setRequestParamMap(null);
            cell = formatter.format(list, column, Map.of("id", "r1"), "r1");
        } finally {
            WorkflowUtil.setHttpServletRequest(null);
        }
        assertTrue(cell.contains("<span class=\"process_status_dl_container\"") && cell.contains("data-record-id=\"r1\""), cell);
        String url = cell.substring(cell.indexOf("data-url=\"") + 10, cell.indexOf("\" data-record-id"));
        assertTrue(url.startsWith("/w/web/json/plugin/" + ProcessStatusDatalistFormatter.class.getName() + "/service?"), url);

        MockHttpServletResponse response = service(formatter, url, Map.of());
        assertEquals("/WEB-INF/jsp/userview/popupTemplate.jsp", response.getForwardedUrl());
        String content = (String) lastRequest.getAttribute("content");
        assertTrue(content.contains("data-id=\"p1\"") && content.contains("data-id=\"p2\"") && !content.contains("<h4>"), content);
        // the view permission travels encrypted and is bound to the nonce: a changed one is refused
        assertEquals(403, service(formatter, url, Map.of("_vp", org.prinevik.commons.util.SecurityUtil.encrypt("all"))).getStatus());
    }

    static MockHttpServletRequest lastRequest;

    static MockHttpServletResponse service(ProcessStatusDatalistFormatter formatter, String url, Map<String, String> changed) throws Exception {
        lastRequest = new MockHttpServletRequest("GET", url.substring(0, url.indexOf('?')));
        for (Map.Entry<String, String[]> e : StringUtil.getUrlParams(url.substring(url.indexOf('?') + 1)).entrySet()) {
            lastRequest.addParameter(e.getKey(), changed.containsKey(e.getKey()) ? changed.get(e.getKey()) : e.getValue()[0]);
        }
        lastRequest.addParameter("_rid", "r1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        formatter.webService(lastRequest, response);
        return response;
    }

    @Test
    void processHashVariableAnswersProcessAndActivityAttributes() {
        WorkflowAssignment assignment = new WorkflowAssignment();
        assignment.setProcessId("p1");
        assertEquals("Leave|crm|crm#leave|open.running|bob|r1", AppUtil.processHashVariable("#process.processName#|#process.appId#|#process.processDefIdWithoutVersion#"
                + "|#process.activityInst.approve.state#|#process.activityInst.approve.assignmentUsers#|#process.recordId#", assignment, null, null));
        // by process instance id, without an assignment: the approval is an hour overdue
        long delay = Long.parseLong(AppUtil.processHashVariable("#process.activityInst.approve.delayInSeconds[p1]#", null, null, null));
        assertTrue(delay >= 3600 && delay < 3700, Long.toString(delay));
        assertEquals("ann|", AppUtil.processHashVariable("#process.processRequesterId[p1]#|#process.processName[p2]#", null, null, null));
    }

    @Test
    void slaReportMenuReportsEachProcesssActivitiesAgainstTheirServiceLevel() {
        SlaReportMenu menu = (SlaReportMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(SlaReportMenu.class.getName());
        menu.setProperties(new HashMap<String, Object>(Map.of("processDefId", "crm#1#leave")));
        String page = menu.getRenderPage();
        // p1's approval (engine) is overdue; p2's (audit trail only) was done with half its time left; submissions have no due date
        assertTrue(page.matches("(?s).*data-id=\"p1\".*<td>Approve</td><td>open.running</td>.*sla_red.*data-id=\"p2\".*<td>Approve</td><td>closed.completed</td>.*sla_green.*"), page);
        assertEquals(2, page.split("class=\"sla ").length - 1, page);
        menu.setProperty("processDefId", "crm#1#expense");
        assertFalse(menu.getRenderPage().contains("<table"));
    }

    @Test
    void dataListInboxMenuListsTheRecordsOfTheUsersAssignmentsThroughTheDataList() {
        process("p3", "ann", new Date(), null);
        activity("p3_approve", "p3", "approve", "Approve", "open.running", System.currentTimeMillis(), null, null, "cid");
        FormDefinition form = new FormDefinition();
        form.setId("leave");
        form.setTableName("wf_leave");
        form.setAppDefinition(appDef);
        form.setJson("{\"className\":\"org.prinevik.apps.form.model.Form\",\"properties\":{\"id\":\"leave\",\"tableName\":\"wf_leave\"},"
                + "\"elements\":[{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"title\",\"label\":\"Title\"}}]}");
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(form);
        FormRowSet rows = new FormRowSet();
        for (String[] r : new String[][] {{"p1", "Holiday"}, {"p3", "Trip"}, {"p9", "Course"}}) {
            FormRow row = new FormRow();
            row.setId(r[0]);
            row.setProperty("title", r[1]);
            rows.add(row);
        }
        context.getBean("appService", AppService.class).storeFormData("crm", "1", "leave", rows, null);
        DatalistDefinition list = new DatalistDefinition();
        list.setId("leaveInbox");
        list.setAppDefinition(appDef);
        list.setJson("{\"id\":\"leaveInbox\",\"binder\":{\"className\":\"" + AdvancedFormRowDataListBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"leave\"}},"
                + "\"columns\":[{\"name\":\"title\",\"label\":\"Title\"}]}");
        context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).add(list);

        DataListInboxMenu menu = (DataListInboxMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(DataListInboxMenu.class.getName());
        menu.setProperties(new HashMap<String, Object>(Map.of("datalistId", "leaveInbox", "processId", "leave")));
        AppUtil.setCurrentAppDefinition(appDef);
        login("bob");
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
        WorkflowUtil.setHttpServletRequest(post);
        page = menu.getRenderPage();
        WorkflowUtil.setHttpServletRequest(null);
        assertTrue(page.contains("<th>Title</th>") && !page.contains("Trip"), page);
        assertEquals("Trip to Rome", context.getBean("appService", AppService.class).loadFormData("crm", "1", "leave", "p3").get(0).getProperty("title"));
        assertEquals("closed.completed", wm.getRunningActivityInfo("p3_approve").getState());
        menu.setProperty("processId", "expense");
        assertFalse(menu.getRenderPage().contains("Trip"));
    }
}
