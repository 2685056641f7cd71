/*
 * Tests the MultiPagedForm element: rendering the current page, moving on only when the page has
 * no errors, storing only the posted page in ajax mode, serving one page by web service under its
 * nonce, and giving page property definitions only to admins. start() registers two one-field
 * forms in app "crm" version 1: mpf_person with a hidden "name" field, and mpf_address with a
 * hidden "city" field whose validator always fails. form() builds an element with those two pages
 * inside a main form "order" and builds its pages for the given data. After each test the thread's
 * request is cleared.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class MultiPagedFormTest {

    static GenericApplicationContext context;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        // The person page has no validator, so its field never fails.
        page("mpf_person", "mpf_person", "name", "");
        // the second page's field fails whenever it is validated
        page("mpf_address", "mpf_address", "city", ",\"validator\":{\"className\":\"" + EqualValueValidator.class.getName() + "\",\"properties\":{\"fieldId\":\"nosuch\"}}");
    }

    /**
     * Builds a form whose only element is a HiddenField with the given id. The validator argument
     * is spliced in as raw JSON after the field's properties, so it must start with a comma or be
     * empty.
     */
    static void page(String id, String table, String field, String validator) {
        FormDefinition def = new FormDefinition();
        def.setId(id);
        def.setTableName(table);
        def.setJson("{\"className\":\"org.prinevik.apps.form.model.Form\",\"properties\":{\"id\":\"" + id + "\"},\"elements\":["
                + "{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"" + field + "\"}" + validator + "}]}");
        // Both page forms belong to app "crm" version 1.
        def.setAppDefinition(context.getBean("appService", AppService.class).getAppDefinition("crm", "1"));
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
    }

    @AfterEach
    void tearDown() {
        WorkflowUtil.setHttpServletRequest(null);
    }

    /** A fresh element for one request, in a main form, with its pages built for the data. */
    static MultiPagedForm form(FormData data, String... props) {
        context.getBean("appService", AppService.class).getAppDefinition("crm", "1");
        MultiPagedForm mpf = (MultiPagedForm) context.getBean("pluginManager", PluginManager.class).getPlugin(MultiPagedForm.class.getName());
        mpf.setProperty("id", "mpf");
        // Extra properties come as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < props.length; i += 2) {
            mpf.setProperty(props[i], props[i + 1]);
        }
        // Page keys are numbered: page N has a label, a form definition id, the name of the field
        // carrying its record id, and an optional validate flag. Only page 1 is validated.
        Map<String, Object> pages = new HashMap<>();
        pages.put("page1_label", "Person");
        pages.put("page1_formDefId", "mpf_person");
        pages.put("page1_parentSubFormId", "personId");
        pages.put("page1_validate", "true");
        pages.put("page2_label", "Address");
        pages.put("page2_formDefId", "mpf_address");
        pages.put("page2_parentSubFormId", "addressId");
        // The page count is held as the className "2", with the page keys as its properties.
        mpf.setProperty("numberOfPage", Map.of("className", "2", "properties", pages));
        Form main = new Form();
        main.setProperty("id", "order");
        // Places the element inside a main form, which actionPerformed later finds with
        // FormUtil.findRootForm.
        main.setChildren(List.of(mpf));
        // Builds the pages for this data, so it must run before rendering or acting.
        mpf.getChildren(data);
        return mpf;
    }

    static String render(MultiPagedForm mpf, FormData data) {
        // Renders with an empty data model map.
        return mpf.renderTemplate(data, new HashMap<>());
    }

    @Test
    void rendersTheCurrentPageAndMovesOnlyWhenThePageHasNoError() {
        FormData first = new FormData();
        first.addRequestParameterValues("name", new String[] {"Ann"});
        MockHttpServletRequest page = new MockHttpServletRequest();
        // The context path "/jw" must appear in the stylesheet link the element emits first.
        page.setContextPath("/jw");
        WorkflowUtil.setHttpServletRequest(page);
        String html = render(form(first), first);
        assertTrue(html.startsWith("<link rel=\"stylesheet\" href=\"/jw/plugin/" + MultiPagedForm.class.getName() + "/css/multiPagedForm.css\"/>"), html);
        // With no page number posted, page 1 is shown, and its "name" field takes "Ann" from the
        // request.
        assertTrue(html.contains("name=\"mpf_c_page_num\" value=\"1\""), html);
        assertTrue(html.contains("<span class=\"page-title\">Person</span><form id=\"mpf_person\"><input type=\"hidden\" name=\"name\" value=\"Ann\"/>"), html);
        // Hidden fields for both pages' record ids are emitted, even though only page 1 is shown.
        assertTrue(html.contains("name=\"personId\"") && html.contains("name=\"addressId\""), html);

        FormData next = new FormData();
        next.addRequestParameterValues("mpf_c_page_num", new String[] {"1"});
        // Posts page 1 with a request to go to the next page.
        next.addRequestParameterValues("mpf_next_page", new String[] {"true"});
        MultiPagedForm mpf = form(next);
        // Page 2's validator always fails, so an empty error list also shows page 2 was not
        // checked.
        mpf.actionPerformed(FormUtil.findRootForm(mpf), next); // validates the current page only
        assertTrue(next.getFormErrors().isEmpty(), next.getFormErrors().toString());
        assertTrue(mpf.isActive(null, next));
        // getStay is true, so the form stays open on the next page and is not finished.
        assertTrue(next.getStay());
        // The next render moves to page 2.
        assertTrue(render(mpf, next).contains("name=\"mpf_c_page_num\" value=\"2\""));

        next.addFormError("name", "Required");
        // One error on the same data keeps a freshly built element on page 1.
        assertTrue(render(form(next), next).contains("name=\"mpf_c_page_num\" value=\"1\""));
    }

    @Test
    void storesOnlyThePostedPageOnActionWhenPartiallyStoringInAjaxMode() {
        // Random ids keep rows from earlier runs from matching.
        String id = "P-" + UUID.randomUUID(), address = "A-" + UUID.randomUUID();
        FormRow stored = new FormRow();
        stored.setId(address);
        stored.setProperty("city", "Oslo");
        FormRowSet rows = new FormRowSet();
        rows.add(stored);
        // The address row already holds "Oslo", so it can show that posting page 1 does not
        // overwrite page 2.
        context.getBean("formDataDao", FormDataDao.class).saveOrUpdate("mpf_address", "mpf_address", rows);
        context.getBean("appService", AppService.class).getAppDefinition("crm", "1");
        // Built from JSON with ajaxMode and partiallyStore both "true"; in this setup no page is
        // validated.
        Form main = (Form) context.getBean("formService", FormService.class).createElementFromJson("{\"className\":\"" + Form.class.getName()
                + "\",\"properties\":{\"id\":\"order\"},\"elements\":[{\"className\":\"" + MultiPagedForm.class.getName() + "\",\"properties\":{\"id\":\"mpf\","
                + "\"ajaxMode\":\"true\",\"partiallyStore\":\"true\",\"numberOfPage\":{\"className\":\"2\",\"properties\":{\"page1_formDefId\":\"mpf_person\","
                + "\"page1_parentSubFormId\":\"personId\",\"page2_formDefId\":\"mpf_address\",\"page2_parentSubFormId\":\"addressId\"}}}}]}");
        FormData data = new FormData();
        data.addRequestParameterValues("mpf_c_page_num", new String[] {"1"});
        data.addRequestParameterValues("personId", new String[] {id});
        data.addRequestParameterValues("addressId", new String[] {address});
        // Only page 1's field is posted; "city" is absent.
        data.addRequestParameterValues("name", new String[] {"Ann"});
        ((MultiPagedForm) main.getChildren().iterator().next()).actionPerformed(main, data);
        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        assertEquals("Ann", db.queryForObject("SELECT c_name FROM app_fd_mpf_person WHERE id = ?", String.class, id));
        // The person row is saved with "Ann" while the address row still reads "Oslo", so only the
        // posted page was stored.
        assertEquals("Oslo", db.queryForObject("SELECT c_city FROM app_fd_mpf_address WHERE id = ?", String.class, address));
    }

    @Test
    void servesAPageByAjaxWithItsNonceOnly() throws Exception {
        WorkflowUtil.setHttpServletRequest(new MockHttpServletRequest());
        FormData data = new FormData();
        // In ajax mode, page 2 is rendered as a placeholder whose data attributes include its own
        // nonce.
        String html = render(form(data, "ajaxMode", "true"), data);
        // Captures that nonce for the web-service call.
        Matcher m = Pattern.compile("data-page=\"2\" data-form-def-id=\"mpf_address\" data-record-id=\"\" data-readonly=\"false\" data-nonce=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find(), html);

        MockHttpServletRequest request = new MockHttpServletRequest();
        // The parameters repeat page 2's data attributes, plus the nonce and a posted city value.
        String[][] params = {{"_a", "getpage"}, {"_appId", "crm"}, {"_appVersion", "1"}, {"_paramName", "mpf"}, {"_formDefId", "mpf_address"},
            {"_recordId", ""}, {"_primaryKey", ""}, {"_processId", ""}, {"_readonly", "false"}, {"_pageNum", "2"}, {"_id", "mpf_2"}, {"city", "Oslo"}, {"_nonce", m.group(1)}};
        for (String[] p : params) {
            request.setParameter(p[0], p[1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        form(new FormData()).webService(request, response);
        // The served page shows the posted city.
        assertTrue(response.getContentAsString().contains("name=\"city\" value=\"Oslo\""), response.getContentAsString());

        // The same nonce sent for page 1 is refused with 403, so a nonce is valid only for its own
        // page.
        request.setParameter("_pageNum", "1");
        response = new MockHttpServletResponse();
        form(new FormData()).webService(request, response);
        assertEquals(403, response.getStatus());
    }

    @Test
    void givesAdminsOnlyThePropertyDefinitionsOfEachPage() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("action", "getJson");
        request.setParameter("value", "2");
        MockHttpServletResponse response = new MockHttpServletResponse();
        form(new FormData()).webService(request, response);
        // With no signed-in user, the property-definition request is refused with 401.
        assertEquals(401, response.getStatus());

        Role admin = new Role();
        admin.setId("ROLE_ADMIN");
        User user = new User();
        user.setId("mpfadmin");
        user.setUsername("mpfadmin");
        // The ROLE_ADMIN role is what grants access here.
        user.setRoles(Set.of(admin));
        context.getBean("userDao", UserDao.class).addUser(user);
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser("mpfadmin");
        response = new MockHttpServletResponse();
        form(new FormData()).webService(request, response);
        JSONArray pages = new JSONArray(response.getContentAsString());
        // One JSON entry per page: the second has the title "Page 2", and its second property is
        // named page2_formDefId.
        assertEquals(2, pages.length());
        assertEquals("Page 2", pages.getJSONObject(1).getString("title"));
        assertEquals("page2_formDefId", pages.getJSONObject(1).getJSONArray("properties").getJSONObject(1).getString("name"));
    }
}
