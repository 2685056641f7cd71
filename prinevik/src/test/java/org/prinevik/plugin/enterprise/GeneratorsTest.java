/*
 * Runs the CRUD, approval process and assignment process generators against a framework booted
 * once for the class, then reads back what each one stored: userviews, data lists, forms, process
 * mappings and the deployed process. app stores a two-field form for a new app version. generator
 * fills every property with the default its options offer. The loaders fetch stored definitions by
 * id through the context's DAOs. Each test uses its own app id, so tests do not collide in the
 * shared context. The last test walks the deployed transitions to show that each status a mapped
 * form can set is routed.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.Felix;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.apps.generator.model.GeneratorResult;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class GeneratorsTest {

    /**
     * Created once in start and read by every helper through getBean, so definitions added by one
     * test stay in it for the rest of the class.
     */
    static GenericApplicationContext context;
    static Felix felix;

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        // Felix is started over the context built on the line above, so the context must exist
        // first.
        felix = Host.startFramework(context);
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    /**
     * Each test gets a new mock request with the context path "/jw", set through WorkflowUtil, so
     * request state from one test does not carry into the next.
     */
    @BeforeEach
    void request() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/jw");
        WorkflowUtil.setHttpServletRequest(request);
    }

    /** A new app version holding a form with the fields name and email. */
    static AppDefinition app(String appId, String formId, String formName, String tableName) {
        // Only the form definition is stored through the DAO; the app definition is returned as
        // built, with version 1, for the generators to use.
        AppDefinition appDef = new AppDefinition();
        appDef.setAppId(appId);
        appDef.setVersion(1L);
        FormDefinition formDef = new FormDefinition();
        formDef.setAppDefinition(appDef);
        formDef.setId(formId);
        formDef.setName(formName);
        formDef.setTableName(tableName);
        // The form's id is embedded in its JSON, and the fields are name then email, so a list
        // generated from it has Name as column 0 and Email as column 1, as the CRUD test checks.
        formDef.setJson("{\"className\":\"org.prinevik.apps.form.model.Form\",\"properties\":{\"id\":\"" + formId + "\"},\"elements\":["
                + "{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"name\",\"label\":\"Name\"}},"
                + "{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"email\",\"label\":\"Email\"}}]}");
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(formDef);
        return appDef;
    }

    /** The generator for the form with the defaults its property options offer. */
    static <T extends GeneratorPlugin> T generator(T generator, AppDefinition appDef, String formId) {
        // App and form are set before getPropertyOptions is read, because the second CRUD run
        // relies on defaults that reflect what the first run created.
        generator.setAppDefinition(appDef);
        generator.setFormId(formId);
        // The options are an array of pages, each with a properties array; every entry must carry
        // string name and value keys, or getString throws a JSONException.
        JSONArray pages = new JSONArray(generator.getPropertyOptions());
        for (int i = 0; i < pages.length(); i++) {
            JSONArray props = pages.getJSONObject(i).getJSONArray("properties");
            for (int j = 0; j < props.length(); j++) {
                // Every property is overwritten with its offered default, so a test changes a
                // setting only after this call, as the second CRUD run does with newListId.
                generator.setProperty(props.getJSONObject(j).getString("name"), props.getJSONObject(j).getString("value"));
            }
        }
        return generator;
    }

    /**
     * Loads a stored userview by id for the given app version and parses its JSON; list does the
     * same for data lists.
     */
    static JSONObject userview(AppDefinition appDef, String id) {
        return new JSONObject(context.getBean("userviewDefinitionDao", UserviewDefinitionDao.class).loadById(id, appDef).getJson());
    }

    static JSONObject list(AppDefinition appDef, String id) {
        return new JSONObject(context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).loadById(id, appDef).getJson());
    }

    /**
     * Returns the definition itself rather than its JSON, so tests can read the table name as well
     * as the raw JSON.
     */
    static FormDefinition form(AppDefinition appDef, String id) {
        return context.getBean("formDefinitionDao", FormDefinitionDao.class).loadById(id, appDef);
    }

    static JSONObject json(String json) {
        return new JSONObject(json);
    }

    @Test
    void crudAddsCategoryToNewThenExistingUserview() {
        AppDefinition appDef = app("crudapp", "leave", "Leave", "leave");
        GeneratorResult result = generator(new CrudGenerator(), appDef, "leave").generate();
        // The result message is passed as the failure text, so a failed generation shows the
        // generator's own reason.
        assertFalse(result.isError(), result.getMessage());

        // a new userview with a CRUD menu over a list generated from the form's fields; the app is published
        JSONObject menu = userview(appDef, "leave_userview").getJSONArray("categories").getJSONObject(0).getJSONArray("menus").getJSONObject(0);
        assertEquals("org.prinevik.plugin.enterprise.CrudMenu", menu.getString("className"));
        // The list id is "list_" followed by the form id, and the edit form is the source form
        // itself.
        assertEquals("list_leave", menu.getJSONObject("properties").getString("datalistId"));
        assertEquals("leave", menu.getJSONObject("properties").getString("editFormId"));
        assertEquals("yes", menu.getJSONObject("properties").getString("list-showDeleteButton"));
        JSONObject list = list(appDef, "list_leave");
        assertEquals("leave", list.getJSONObject("binder").getJSONObject("properties").getString("formDefId"));
        assertEquals("Email", list.getJSONArray("columns").getJSONObject(1).getString("label"));
        // The published version is 1 after generation, so the CRUD generator publishes the app
        // version it writes to.
        assertEquals(1L, context.getBean("appService", AppService.class).getPublishedAppDefinition("crudapp").getVersion());

        // the defaults now name that userview and list: a second category, no second list
        CrudGenerator again = generator(new CrudGenerator(), appDef, "leave");
        // The second run keeps the defaults, which now name leave_userview and list_leave, and
        // asks for a new list id; the checks below show that the existing list is reused,
        // list_leave2 is never stored, and the userview gains category 1.
        again.setProperty("newListId", "list_leave2");
        assertFalse(again.generate().isError());
        JSONArray categories = userview(appDef, "leave_userview").getJSONArray("categories");
        assertEquals(2, categories.length());
        assertEquals("list_leave", categories.getJSONObject(1).getJSONArray("menus").getJSONObject(0).getJSONObject("properties").getString("datalistId"));
        assertEquals(null, context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).loadById("list_leave2", appDef));
    }

    @Test
    void approvalProcessDeploysProcessWithFormsMappingsAndMenus() {
        AppDefinition appDef = app("approvalapp", "claim", "Claim", "claim");
        ApprovalProcessGenerator generator = generator(new ApprovalProcessGenerator(), appDef, "claim");
        GeneratorResult result = generator.generate();
        assertFalse(result.isError(), result.getMessage());
        // The item id is the process definition id: the form id followed by "_approver_process".
        assertEquals("claim_approver_process", result.getItemId());

        // the deployed package holds the process, so a fresh generator for the form is disabled
        PackageDefinition packageDef = appDef.getPackageDefinition();
        // Deployed process ids join the app id, package version and process id with "#", as in
        // "approvalapp#1#claim_approver_process"; the version comes from the app's package
        // definition after generation.
        assertTrue(context.getBean("workflowManager", WorkflowManager.class).getProcessList("approvalapp", packageDef.getVersion().toString())
                .stream().anyMatch(p -> p.getId().equals("approvalapp#1#claim_approver_process")));
        ApprovalProcessGenerator fresh = new ApprovalProcessGenerator();
        fresh.setAppDefinition(appDef);
        fresh.setFormId("claim");
        // No properties are set on this generator; isDisabled is decided from the app and form
        // alone, and it returns true once the process is in the package.
        assertTrue(fresh.isDisabled());

        assertEquals("requesterHod", packageDef.getPackageParticipant("claim_approver_process", "claim_approver").getType());
        assertEquals("claim_approval", packageDef.getPackageActivityForm("claim_approver_process", "approval").getFormId());
        assertEquals("claim_clarification", packageDef.getPackageActivityForm("claim_approver_process", "clarification").getFormId());
        // Plugin properties are stored as JSON text, so json parses them before single keys are
        // read.
        assertEquals("claim_approval", json(packageDef.getPackageActivityPlugin("claim_approver_process", "update_status").getPluginProperties()).getString("formDefId"));
        JSONObject email = json(packageDef.getPackageActivityPlugin("claim_approver_process", "email_on_approved").getPluginProperties());
        assertEquals("claim_applicant", email.getString("toParticipantId"));
        assertEquals("Claim approved", email.getString("subject"));

        // the approval and clarification forms share the form's table, the actions get their own
        assertEquals("claim", form(appDef, "claim_approval").getTableName());
        assertEquals("claim", form(appDef, "claim_clarification").getTableName());
        // The action form gets its own table, named after the approval form id, and the approval
        // form's JSON points at it through formDefId.
        assertEquals("claim_approval", form(appDef, "claim_approval_action").getTableName());
        assertTrue(form(appDef, "claim_approval").getJson().contains("\"formDefId\":\"claim_approval_action\""));

        JSONArray menus = userview(appDef, "claim_userview").getJSONArray("categories").getJSONObject(0).getJSONArray("menus");
        // Menu 0 is an inbox over the form's list, and menu 1 refers to the new process by its
        // definition id.
        assertEquals("org.prinevik.plugin.enterprise.DataListInboxMenu", menus.getJSONObject(0).getString("className"));
        assertEquals("list_claim", menus.getJSONObject(0).getJSONObject("properties").getString("datalistId"));
        assertEquals("claim_approver_process", menus.getJSONObject(1).getJSONObject("properties").getString("processDefId"));
    }

    @Test
    void assignmentProcessMakesFormsListsMenusAndMappings() {
        AppDefinition appDef = app("assignapp", "req", "Request", "customer_requests");
        GeneratorResult result = generator(new AssignmentProcessGenerator(), appDef, "req").generate();
        assertFalse(result.isError(), result.getMessage());
        assertEquals("req_assignment_process", result.getItemId());

        // the main form embeds the form on its table; the action table name is cut to 20 characters
        assertEquals("customer_requests", form(appDef, "req_assp_main").getTableName());
        assertTrue(form(appDef, "req_assp_main").getJson().contains("\"formDefId\":\"req\""));
        // "customer_request_act" is exactly 20 characters long.
        assertEquals("customer_request_act", form(appDef, "req_assp_action").getTableName());

        JSONObject mine = list(appDef, "list_req_mine");
        assertEquals("req_assp_main", mine.getJSONObject("binder").getJSONObject("properties").getString("formDefId"));
        // The "mine" list filters the main form's rows on submittedBy and has four columns; the
        // form's first field, Name, is column 1.
        assertEquals("submittedBy", mine.getJSONObject("binder").getJSONObject("properties").getJSONArray("filters").getJSONObject(0).getString("field"));
        assertEquals(4, mine.getJSONArray("columns").length());
        assertEquals("Name", mine.getJSONArray("columns").getJSONObject(1).getString("label"));
        assertEquals("caseNo", list(appDef, "list_req_inbox").getJSONArray("filters").getJSONObject(0).getString("name"));
        // The participated list's binder filter keeps the currentUser hash variable unresolved
        // inside its stored value.
        assertEquals("%;(#currentUser.username#)%", list(appDef, "list_req_participated").getJSONObject("binder").getJSONObject("properties")
                .getJSONArray("filters").getJSONObject(0).getString("value"));

        JSONArray menus = userview(appDef, "req_userview").getJSONArray("categories").getJSONObject(0).getJSONArray("menus");
        assertEquals(4, menus.length());
        assertEquals("list_req_participated", menus.getJSONObject(3).getJSONObject("properties").getString("datalistId"));

        PackageDefinition packageDef = appDef.getPackageDefinition();
        // Only the ending of the id is checked, since the package version is part of the id.
        assertTrue(context.getBean("workflowManager", WorkflowManager.class).getProcessList("assignapp", packageDef.getVersion().toString())
                .stream().anyMatch(p -> p.getId().endsWith("#req_assignment_process")));
        assertEquals("assignee,user", packageDef.getPackageParticipant("req_assignment_process", "req_assp_assignee").getValue());
        assertEquals("req_assp_applicant_hod", json(packageDef.getPackageActivityPlugin("req_assignment_process", "new_submission_notification").getPluginProperties()).getString("toParticipantId"));
        assertEquals("req_assp_action", json(packageDef.getPackageActivityPlugin("req_assignment_process", "activity_trail_update").getPluginProperties()).getString("formDefId"));
        assertEquals("req_assp_main", packageDef.getPackageActivityForm("req_assignment_process", "verify").getFormId());
        // The verify activity's form mapping turns off save as draft.
        assertTrue(packageDef.getPackageActivityForm("req_assignment_process", "verify").getDisableSaveAsDraft());
    }

    /** The status values that the form's visible sections (and their sub forms) can set, as radios or hidden fields, with these field values. */
    static void choices(AppDefinition appDef, JSONObject element, Map<String, String> values, List<String> choices) {
        // Walks the element tree depth first and adds to choices. A sub form is followed by
        // loading its stored definition, so a status set inside an embedded form counts too.
        JSONObject p = element.getJSONObject("properties");
        // A section with a visibility control is shown when the control's value fully matches
        // visibilityValue, and the reverse key flips that. The section and all its children are
        // skipped when match and reverse agree. Example: pattern "Resolved", status "New" and no
        // reverse gives false == false, so the section is skipped.
        if (p.has("visibilityControl") && Pattern.matches(p.getString("visibilityValue"), values.get(p.getString("visibilityControl"))) == p.has("reverse")) {
            return;
        }
        if (element.getString("className").endsWith("SubForm")) {
            choices(appDef, json(form(appDef, p.getString("formDefId")).getJson()), values, choices);
        } else if ("status".equals(p.optString("workflowVariable")) && element.getString("className").endsWith("Radio")) {
            // A radio bound to the status variable offers every option value; a hidden field bound
            // to it offers its one fixed value.
            p.getJSONArray("options").forEach(o -> choices.add(((JSONObject) o).getString("value")));
        } else if ("status".equals(p.optString("workflowVariable")) && element.getString("className").endsWith("HiddenField")) {
            choices.add(p.getString("value"));
        }
        // An element without an "elements" array gets an empty one, so leaves end the recursion.
        element.optJSONArray("elements", new JSONArray()).forEach(child -> choices(appDef, (JSONObject) child, values, choices));
    }

    @Test
    void assignmentProcessRoutesEveryStatusItsFormsOffer() throws Exception {
        AppDefinition appDef = app("routeapp", "task", "Task", "task");
        GeneratorPlugin plugin = (GeneratorPlugin) context.getBean("pluginManager", PluginManager.class).getPlugin(AssignmentProcessGenerator.class.getName());
        // The generator comes from the plugin manager rather than being created with new, so the
        // registered plugin instance is the one that runs.
        assertFalse(generator(plugin, appDef, "task").generate().isError());
        PackageDefinition packageDef = appDef.getPackageDefinition();
        // The package content is parsed as XML, and every Transition element in the package is
        // collected, whatever process it belongs to.
        NodeList transitions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(context.getBean("workflowManager", WorkflowManager.class)
                .getPackageContent("routeapp", packageDef.getVersion().toString()))).getElementsByTagName("Transition");
        JSONObject main = json(form(appDef, "task_assp_main").getJson());
        // the start form offers no choice: the case has no number yet
        List<String> atStart = new ArrayList<String>();
        // With an empty case number, the assertion below requires that no status-setting field is
        // visible.
        choices(appDef, main, Map.of("status", "New", "caseNo", ""), atStart);
        assertEquals(List.of(), atStart);

        // from the first activity with the status New, each status a form can set at an activity must take a transition
        Deque<String[]> todo = new ArrayDeque<String[]>(List.<String[]>of(new String[] {"new_submission_notification", "New"}));
        Set<String> seen = new HashSet<String>();
        Set<String> activities = new HashSet<String>();
        while (!todo.isEmpty()) {
            String[] at = todo.pop();
            // A pair that was already visited is skipped, which ends the walk when transitions
            // lead back to an activity with a status already seen.
            if (!seen.add(at[0] + "/" + at[1])) {
                continue;
            }
            List<String> statuses = new ArrayList<String>();
            // An activity with no form mapping sets no status, so the status it arrived with is
            // routed onward. Mapped activities are recorded and route each status their visible
            // fields can set.
            if (packageDef.getPackageActivityForm("task_assignment_process", at[0]) == null) {
                statuses.add(at[1]);
            } else {
                activities.add(at[0]);
                // A non-empty case number is passed so the form is evaluated as for a started
                // case, unlike the start check above.
                choices(appDef, main, Map.of("status", at[1], "caseNo", "000001"), statuses);
                assertFalse(statuses.isEmpty(), at[0] + " offers no choice at " + at[1]);
            }
            for (String status : statuses) {
                // next collects the targets of transitions whose condition matches the status, and
                // otherwise collects those marked OTHERWISE; OTHERWISE targets are followed only
                // when no condition matches.
                List<String> next = new ArrayList<String>(), otherwise = new ArrayList<String>();
                boolean out = false;
                for (int i = 0; i < transitions.getLength(); i++) {
                    Element t = (Element) transitions.item(i);
                    Element condition = (Element) t.getElementsByTagName("Condition").item(0);
                    // A transition with no Condition element is treated as OTHERWISE; EXCEPTION
                    // transitions take no part in routing.
                    String type = condition != null ? condition.getAttribute("Type") : "OTHERWISE";
                    if (t.getAttribute("From").equals(at[0]) && !type.equals("EXCEPTION")) {
                        out = true;
                        if (type.equals("OTHERWISE")) {
                            otherwise.add(t.getAttribute("To"));
                        } else if (Pattern.matches(condition.getTextContent().replaceAll("^/(.*)/\\.test\\(status\\)$", "$1"), status)) {
                            next.add(t.getAttribute("To"));
                        }
                    }
                }
                // An activity with no outgoing transition ends the walk and passes; any other
                // activity must route the status. Each target is pushed with the same status.
                assertTrue(!out || !next.isEmpty() || !otherwise.isEmpty(), at[0] + " has no transition for " + status);
                (next.isEmpty() ? otherwise : next).forEach(to -> todo.push(new String[] {to, status}));
            }
        }
        // Exactly these four activities must be reached with a form mapping, no more and no fewer.
        assertEquals(Set.of("assign", "resolve", "clarify", "verify"), activities);
        // seen is printed on failure so the pairs that were reached can be read.
        assertTrue(seen.containsAll(Set.of("assign/Assignment Rejected", "verify/Resolved", "resolve/Reopened", "closed_notification/Closed")), seen.toString());
    }
}
