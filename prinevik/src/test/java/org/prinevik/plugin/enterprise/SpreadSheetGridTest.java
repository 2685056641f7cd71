/*
 * Tests for the SpreadSheetGrid form element, driven through a Spring context built once by Host
 * and a grid plugin set up fresh before each test with three columns and an in-memory binder. Rows
 * are posted as the JSON text of the items_JSON_DATA parameter and go through formatData, then
 * saved with the form data DAO and read back with plain SQL. They are then rendered through
 * renderTemplate, whose HTML carries the grid settings as escaped JSON inside a hidden textarea.
 * The service URL in those settings carries a nonce, and later requests to webService copy its
 * query parameters to load form data, upload and download files. The last tests build a grid from
 * its JSON definition and check the column summary arithmetic.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

class SpreadSheetGridTest {

    /**
     * Created once in start() and shared by every test; each lookup of a DAO, service or the
     * plugin manager goes through it.
     */
    static GenericApplicationContext context;
    SpreadSheetGrid grid;
    FormBinder binder;

    @BeforeAll
    static void start() {
        context = Host.createContext();
    }

    /**
     * Builds one column option row whose value and label are both the id. Map.of rejects null, so
     * every argument must be non-null. An empty regex is passed for columns that the validation
     * test expects to accept empty cells.
     */
    static FormRow column(String id, String type, String regex) {
        FormRow c = new FormRow();
        c.putAll(Map.of("value", id, "label", id, "formatType", type, "format", "", "regexValidator", regex));
        return c;
    }

    @BeforeEach
    void setUp() {
        // The returned definition is not kept; the lookup of the crm app, version 1, runs before
        // each test ahead of the steps that use the current app.
        context.getBean("appService", AppService.class).getAppDefinition("crm", "1");
        // renderTemplate output is checked for the context path, and the first test casts this
        // request back to set "/jw" on it, so a mock request must be in place before rendering.
        WorkflowUtil.setHttpServletRequest(new MockHttpServletRequest());
        grid = (SpreadSheetGrid) context.getBean("pluginManager", PluginManager.class).getPlugin(SpreadSheetGrid.class.getName());
        grid.setProperty("id", "items");
        grid.setProperty("sortingField", "sort");
        FormRowSet columns = new FormRowSet();
        // Only name has a pattern: a capital followed by one or more lower-case letters, so "Bolt"
        // passes and "bolt" fails. pin is a password column and secret an encrypted one.
        columns.addAll(List.of(column("name", "text", "[A-Z][a-z]+"), column("pin", "password", ""), column("secret", "encrypted", "")));
        grid.setProperty("options", columns);
        // This binder only names itself; it serves as the key under which test data is handed to
        // the grid through setLoadBinderData.
        binder = new FormBinder() {
            public String getName() { return "rows"; }
            public String getVersion() { return "1"; }
            public String getDescription() { return ""; }
        };
        grid.setLoadBinder(binder);
        // The form id "order" matches the order_SUBMITTED parameter that posted() sends.
        Form form = new Form();
        form.setProperty("id", "order");
        form.setChildren(List.of(grid));
    }

    /**
     * Simulates a submission: the form's SUBMITTED flag plus the whole grid as one JSON array
     * string under the grid id followed by _JSON_DATA.
     */
    FormData posted(String json) {
        FormData data = new FormData();
        data.addRequestParameterValues("order_SUBMITTED", new String[] {"true"});
        data.addRequestParameterValues("items_JSON_DATA", new String[] {json});
        return data;
    }

    /**
     * Loads each id from the table under form id "items" in the order given and marks the set
     * multi-row. The first test passes b before a to show that rendering reorders rows by the sort
     * field rather than by load order.
     */
    FormRowSet stored(String table, String... ids) {
        FormDataDao dao = context.getBean("formDataDao", FormDataDao.class);
        FormRowSet rows = new FormRowSet();
        rows.setMultiRow(true);
        for (String id : ids) {
            rows.add(dao.load("items", table, id));
        }
        return rows;
    }

    @Test
    void storesEncryptedSortedRowsInMariaDbAndRendersThemMaskedAndRestoresUnchangedPasswords() {
        // Random ids keep rows from earlier runs in the same table from clashing with these.
        String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString();
        FormRowSet rows = grid.formatData(posted("[{\"id\":\"" + a + "\",\"name\":\"Bolt\",\"pin\":\"1234\",\"secret\":\"s1\"},"
                + "{\"id\":\"" + b + "\",\"name\":\"Nut\",\"pin\":\"\",\"secret\":\"s2\"}]"));
        assertTrue(rows.isMultiRow());
        // The form data DAO stores the rows in table app_fd_grid_items, with a c_ prefix on each
        // column, which the SQL below queries.
        context.getBean("formDataDao", FormDataDao.class).saveOrUpdate("items", "grid_items", rows);

        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        Map<String, Object> first = db.queryForMap("SELECT c_name, c_pin, c_secret, c_sort FROM app_fd_grid_items WHERE id = ?", a);
        assertEquals("Bolt", first.get("c_name"));
        // Both the password column and the encrypted column are stored as ciphertext that
        // SecurityUtil.decrypt turns back into the posted value.
        assertEquals("1234", SecurityUtil.decrypt((String) first.get("c_pin")));
        assertEquals("s1", SecurityUtil.decrypt((String) first.get("c_secret")));
        // The sorting field records each row's position in the posted array: "0" for the first
        // row, and "1" for the second on the next line.
        assertEquals("0", first.get("c_sort"));
        // An empty password stays an empty string in the table rather than being encrypted.
        assertEquals(Map.of("c_pin", "", "c_sort", "1"), db.queryForMap("SELECT c_pin, c_sort FROM app_fd_grid_items WHERE id = ?", b));

        FormData view = new FormData();
        view.setLoadBinderData(binder, stored("grid_items", b, a));
        Map<String, Object> model = new HashMap<>();
        ((MockHttpServletRequest) WorkflowUtil.getHttpServletRequest()).setContextPath("/jw");
        String html = grid.renderTemplate(view, model);
        assertTrue(html.startsWith("<link rel=\"stylesheet\" href=\"/jw/plugin/" + SpreadSheetGrid.class.getName() + "/js/handsontable/"), html);
        // The view was loaded as Nut then Bolt, but Bolt has sort 0 and Nut sort 1, so Bolt is
        // rendered first.
        assertTrue(html.indexOf("Bolt") > 0 && html.indexOf("Bolt") < html.indexOf("Nut"), html);
        // The password column is replaced by the mask text, while the encrypted column is shown
        // decrypted ("s1"), and the plain pin "1234" never reaches the page.
        assertTrue(html.contains("****SECURE VALUE****") && html.contains("s1") && !html.contains("1234"), html);
        assertTrue(html.contains("_nonce="), html);

        // Re-posting the mask as the pin, with the stored row loaded, checks that formatData swaps
        // the mask back for the stored ciphertext instead of saving the mask text.
        FormData edit = posted("[{\"id\":\"" + a + "\",\"name\":\"Bolt\",\"pin\":\"****SECURE VALUE****\",\"secret\":\"s1\"}]");
        edit.setLoadBinderData(binder, stored("grid_items", a));
        FormRow again = grid.formatData(edit).get(0);
        assertEquals(first.get("c_pin"), again.getProperty("pin"));
    }

    @Test
    void refusesCellsThatMissTheColumnPatternAndTooFewRows() {
        FormData bad = posted("[{\"id\":\"1\",\"name\":\"bolt\",\"pin\":\"\",\"secret\":\"\"}]");
        // "bolt" starts lower-case and so misses the name pattern; the error is keyed by the grid
        // id "items".
        assertFalse(grid.selfValidate(bad));
        assertEquals("A cell holds an invalid value.", bad.getFormErrors().get("items"));
        assertFalse(grid.selfValidate(posted("[{\"id\":\"1\",\"pin\":\"\",\"secret\":\"\"}]"))); // an empty cell misses the pattern too
        assertTrue(grid.selfValidate(posted("[{\"id\":\"1\",\"name\":\"Bolt\",\"pin\":\"\",\"secret\":\"\"}]")));

        // With a minimum of 2 rows, the one-row post below fails even though every cell is valid.
        grid.setProperty("validateMinRow", "2");
        FormData few = posted("[{\"id\":\"1\",\"name\":\"Bolt\",\"pin\":\"\",\"secret\":\"\"}]");
        assertFalse(grid.selfValidate(few));
        assertEquals("At least 2 row(s) are required.", few.getFormErrors().get("items"));
    }

    @Test
    void servesFormulaFormDataAndUploadsBehindTheNonceOnly() throws Exception {
        // Registers a second form, parts, with one stored row, P1 priced 12.5, for the FORMDATA
        // formula added to the name column to read.
        FormDefinition def = new FormDefinition();
        def.setId("parts");
        def.setTableName("grid_parts");
        def.setAppDefinition(AppUtil.getCurrentAppDefinition());
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
        FormRow part = new FormRow();
        part.setId("P1");
        part.setProperty("price", "12.5");
        FormRowSet parts = new FormRowSet();
        parts.add(part);
        context.getBean("formDataDao", FormDataDao.class).saveOrUpdate("parts", "grid_parts", parts);
        ((FormRowSet) grid.getProperty("options")).get(0).setProperty("formula", "FORMDATA('parts', 'price')");

        String html = grid.renderTemplate(new FormData(), new HashMap<>());
        String marker = "display:none\">";
        // The settings JSON sits HTML-escaped between the hidden textarea's opening tag and its
        // closing tag, so it is cut out and unescaped before parsing.
        String settings = html.substring(html.indexOf(marker) + marker.length(), html.indexOf("</textarea>"));
        String url = new JSONObject(StringEscapeUtils.unescapeHtml(settings)).getString("serviceURL");
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        // Copies every query parameter of the service URL, including the nonce and the list of
        // allowed form ids, URL-decoded into the request. Splitting on the first "=" only keeps
        // any "=" inside a value.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            request.setParameter(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        // The formula's form id "parts" is the one form listed in the URL.
        assertEquals("parts", request.getParameter("_formDefIds"));
        request.setParameter("_a", "loadFormData");
        request.setParameter("_formDefId", "parts");
        request.setParameter("_primaryKey", "P1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        grid.webService(request, response);
        assertEquals("12.5", new JSONObject(response.getContentAsString()).getString("price"));

        // Asking for a form not among the listed ids, under the same nonce parameters, gets status
        // 403.
        request.setParameter("_formDefId", "other");
        response = new MockHttpServletResponse();
        grid.webService(request, response);
        assertEquals(403, response.getStatus());

        request.setParameter("_a", "upload");
        request.addFile(new MockMultipartFile("fileUpload", "note.txt", "text/plain", "hello".getBytes()));
        // The upload is run with this multipart request also set as the current WorkflowUtil
        // request.
        WorkflowUtil.setHttpServletRequest(request);
        response = new MockHttpServletResponse();
        grid.webService(request, response);
        JSONObject uploaded = new JSONObject(response.getContentAsString());
        assertEquals("note.txt", uploaded.getString("newFilename"));

        // the same upload posted to the Host's plugin route arrives as a multipart request
        Server server = Host.startWeb(context, 0);
        // A hand-built multipart body using boundary "b", with CRLF line ends and the closing
        // "--b--" line, so the real server parses it like a browser upload.
        String body = "--b\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"web.txt\"\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b--\r\n";
        // Port 0 lets the server take any free port; the service URL is resolved against its URI
        // with the upload action appended.
        HttpResponse<String> posted = HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve(url + "&_a=upload"))
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // The server is stopped before the assertion so a failing check does not leave it running.
        server.stop();
        assertEquals("web.txt", new JSONObject(posted.body()).getString("newFilename"), posted.body());

        // The download reuses every parameter of the upload request, nonce included, and adds the
        // path returned by the upload, so the content read back is the uploaded "hello".
        MockHttpServletRequest download = new MockHttpServletRequest("GET", "/");
        download.setParameters(request.getParameterMap());
        download.setParameter("_path", uploaded.getString("path"));
        response = new MockHttpServletResponse();
        grid.webService(download, response);
        assertEquals("hello", response.getContentAsString());

        // Setting _paramName to another value alone makes the same download refused with 403.
        download.setParameter("_paramName", "other");
        response = new MockHttpServletResponse();
        grid.webService(download, response);
        assertEquals(403, response.getStatus());
    }

    @Test
    void aGridBuiltFromItsDefinitionRendersItsSettingsAndStoresItsRows() {
        FormDefinition def = new FormDefinition();
        def.setId("sheet_line");
        def.setTableName("sheet_line");
        def.setAppDefinition(AppUtil.getCurrentAppDefinition());
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
        // The same MultirowFormBinder definition is used to load and to store; it keeps rows in
        // form sheet_line, linked through the sheet foreign key.
        String binder = "{\"className\":\"" + MultirowFormBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"sheet_line\",\"foreignKey\":\"sheet\"}}";
        String json = "{\"className\":\"" + Form.class.getName() + "\",\"properties\":{\"id\":\"sheet\"},\"elements\":[{\"className\":\"" + SpreadSheetGrid.class.getName()
                + "\",\"properties\":{\"id\":\"items\",\"options\":[{\"value\":\"name\",\"label\":\"Name\",\"formatType\":\"text\",\"format\":\"\"},"
                + "{\"value\":\"qty\",\"label\":\"Qty\",\"formatType\":\"text\",\"format\":\"\"}]},\"loadBinder\":" + binder + ",\"storeBinder\":" + binder + "}]}";
        FormService formService = context.getBean("formService", FormService.class);
        Form form = (Form) formService.createElementFromJson(json);
        FormData post = new FormData();
        // The random primary key is the parent record the stored rows hang on; the view below
        // loads by the same key.
        post.setPrimaryKeyValue(UUID.randomUUID().toString());
        post.addRequestParameterValues("sheet_SUBMITTED", new String[] {"true"});
        post.addRequestParameterValues("items_JSON_DATA", new String[] {"[{\"name\":\"Bolt\",\"qty\":\"2\"}]"});
        // executeElementFormatData turns the posted JSON into rows before storeElementData hands
        // them to the grid's store binder.
        formService.storeElementData(form, form, FormUtil.executeElementFormatData(form, post));

        FormData view = new FormData();
        view.setPrimaryKeyValue(post.getPrimaryKeyValue());
        // A fresh form from the same JSON is loaded, so the rendered rows come only from storage,
        // not from the post.
        form = formService.loadFormData((Form) formService.createElementFromJson(json), view);
        String html = FormUtil.findElement("items", form, view).renderTemplate(view, new HashMap<>());
        String marker = "display:none\">";
        JSONObject settings = new JSONObject(StringEscapeUtils.unescapeHtml(html.substring(html.indexOf(marker) + marker.length(), html.indexOf("</textarea>"))));
        assertEquals("Qty", settings.getJSONArray("headers").getJSONObject(1).getString("label"));
        assertTrue(settings.getString("serviceURL").contains("_nonce="), html);
        assertEquals("Bolt", settings.getJSONArray("data").getJSONObject(0).getString("name"));
    }

    @Test
    void summarisesColumnsRoundedAsSet() {
        Map<String, Map<String, Object>> headers = new LinkedHashMap<>();
        headers.put("qty", new HashMap<>(Map.of("enableSummary", "true", "summaryType", "average", "roundFloat", "2")));
        headers.put("price", new HashMap<>(Map.of("enableSummary", "true", "summaryType", "max", "roundFloat", "1")));
        headers.put("note", new HashMap<>(Map.of("enableSummary", "false")));
        headers.put("loss", new HashMap<>(Map.of("enableSummary", "true", "summaryType", "max", "roundFloat", "1")));
        List<Map<String, String>> rows = List.of(Map.of("qty", "4", "price", "2.25", "loss", "-3"), Map.of("qty", "", "price", "x", "loss", "-5"),
                Map.of("qty", "7", "price", "9.04", "loss", "-1.5"));
        assertEquals(Map.of("qty", "3.67", "price", "9.0", "loss", "-1.5"), grid.calculateSummary(rows, headers));
    }
}
