/*
 * Tests a sub form element that shows the child form "address" inside a parent form and is
 * controlled by the parent field addressId. start registers the address form once. setUp builds a
 * new parent form "order" from JSON before each test and keeps its second child as subForm. The
 * first test renders the element, pulls the nonce out of the HTML and calls the plugin's web
 * service through an embedded server with that nonce. The second test checks that the element
 * skips while addressId is empty and otherwise stores the child row.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.eclipse.jetty.server.Server;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.standin.Host;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

class AjaxSubFormTest {

    static GenericApplicationContext context;
    /**
     * Rebuilt before each test by setUp, together with its parent form.
     */
    AjaxSubForm subForm;
    Form order;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        FormDefinition def = new FormDefinition();
        def.setId("address");
        def.setTableName("ajax_address");
        // The address form has two hidden fields, city and street, stored in table ajax_address.
        def.setJson("{\"className\":\"org.prinevik.apps.form.model.Form\",\"properties\":{\"id\":\"address\",\"tableName\":\"ajax_address\"},\"elements\":["
                + "{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"city\"}},"
                + "{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"street\"}}]}");
        def.setAppDefinition(context.getBean("appService", AppService.class).getAppDefinition("crm", "1"));
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
    }

    @BeforeEach
    void setUp() {
        context.getBean("appService", AppService.class).getAppDefinition("crm", "1");
        // The parent form holds a hidden addressId field and the sub form. The sub form points at
        // form address, is controlled by addressId, and has hideEmpty set to "true".
        order = (Form) context.getBean("formService", FormService.class).createElementFromJson("{\"className\":\"" + Form.class.getName()
                + "\",\"properties\":{\"id\":\"order\"},\"elements\":[{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"addressId\"}},"
                + "{\"className\":\"" + AjaxSubForm.class.getName() + "\",\"properties\":{\"id\":\"addr\",\"formDefId\":\"address\",\"parentSubFormId\":\"addressId\",\"hideEmpty\":\"true\"}}]}");
        // The children are copied into a list so they can be indexed; index 1 is the sub form
        // because it is declared second.
        subForm = (AjaxSubForm) List.copyOf(order.getChildren()).get(1);
    }

    /**
     * Name/value pairs become "?a=x&b=y". Only the values are URL-encoded as UTF-8, so names must
     * already be URL-safe. The request goes to the plugin's service path on the server's own URI.
     */
    static HttpResponse<String> get(Server server, String... nameValues) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            query.append(i > 0 ? "&" : "?").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve("/web/json/plugin/" + AjaxSubForm.class.getName() + "/service" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void rendersTheChildFormAndServesItWithAValidNonceOnly() throws Exception {
        FormData data = new FormData();
        // addressId A1 is the controlling value, and city Oslo is the posted child value the
        // render should show.
        data.addRequestParameterValues("addressId", new String[] {"A1"});
        data.addRequestParameterValues("city", new String[] {"Oslo"});
        Map<String, Object> model = new HashMap<>();
        model.put("includeMetaData", false);
        MockHttpServletRequest page = new MockHttpServletRequest();
        // The context path /jw appears in the generated URLs. The request is registered with
        // WorkflowUtil only while rendering and is unset right after.
        page.setContextPath("/jw");
        WorkflowUtil.setHttpServletRequest(page);
        String html = subForm.renderTemplate(data, model);
        WorkflowUtil.setHttpServletRequest(null);
        // The script tag and the data-url are both built under the context path.
        assertTrue(html.startsWith("<script src=\"/jw/plugin/" + AjaxSubForm.class.getName() + "/js/jquery.ajaxsubform.js\">") && html.contains("data-url=\"/jw/web/json/plugin/"), html);
        assertTrue(html.contains("subform-cell"), html);
        assertTrue(html.contains("data-control-field=\"addressId\""), html);
        assertTrue(html.contains("name=\"city\" value=\"Oslo\""), html);
        assertTrue(html.contains("data-loaded-value=\"A1\""), html);
        // The nonce runs from "_nonce=" up to the next quote or ampersand in the HTML.
        Matcher m = Pattern.compile("_nonce=([^\"&]+)").matcher(html);
        assertTrue(m.find(), html);

        FormRow stored = new FormRow();
        stored.setId("A-" + UUID.randomUUID());
        stored.setProperty("city", "Bergen");
        FormRowSet rows = new FormRowSet();
        rows.add(stored);
        // Saves an address row with a random id straight through the form data DAO, so the service
        // has a record to load by primaryKey.
        context.getBean("formDataDao", FormDataDao.class).saveOrUpdate("address", "ajax_address", rows);
        Server server = Host.startWeb(context, 0);
        try {
            // The label contains "<b>", so the assertion below checks that the title is
            // HTML-escaped.
            HttpResponse<String> served = get(server, "id", "addr", "formDefId", "address", "label", "Address <b>", "appId", "crm", "appVersion", "1",
                    "primaryKey", stored.getId(), "_nonce", m.group(1));
            assertEquals(200, served.statusCode());
            assertTrue(served.body().contains("<span class='subform-title'>Address &lt;b&gt;</span>"), served.body());
            assertTrue(served.body().contains("name=\"city\" value=\"Bergen\"") && served.body().contains("name=\"street\""), served.body());

            // Same nonce but formDefId "other": the test expects refusal with status 403 and an
            // empty body.
            HttpResponse<String> refused = get(server, "id", "addr", "formDefId", "other", "appId", "crm", "appVersion", "1", "_nonce", m.group(1));
            assertEquals(403, refused.statusCode());
            assertEquals("", refused.body());
        } finally {
            // Stopped in finally so the server goes away even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void skipsWhileTheControllingFieldIsEmptyAndStoresTheChildRowOtherwise() {
        FormData empty = new FormData();
        // An empty addressId makes validation stop and formatData return null, so no child row is
        // stored.
        empty.addRequestParameterValues("addressId", new String[] {""});
        assertFalse(subForm.continueValidation(empty));
        assertNull(subForm.formatData(empty));

        // A random id keeps this row from clashing with rows from earlier runs.
        String id = "A-" + UUID.randomUUID();
        FormData data = new FormData();
        data.addRequestParameterValues("addressId", new String[] {id});
        data.addRequestParameterValues("city", new String[] {"Oslo"});
        data.addRequestParameterValues("street", new String[] {"Storgata 1"});
        assertTrue(subForm.continueValidation(data));
        subForm.formatData(data);
        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        // The child row is stored under the addressId value as its id, in table
        // app_fd_ajax_address with c_-prefixed columns.
        assertEquals(Map.of("c_city", "Oslo", "c_street", "Storgata 1"),
                db.queryForMap("SELECT c_city, c_street FROM app_fd_ajax_address WHERE id = ?", id));
    }
}
