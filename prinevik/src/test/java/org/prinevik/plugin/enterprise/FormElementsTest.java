/*
 * Tests individual form elements from the plugin manager: the calculation field, image upload,
 * multi-select box, form grid, rich text editor and list grid. It also tests a whole form built
 * from JSON. Each test places elements in a Form, feeds posted values through FormData and checks
 * formatData rows and renderTemplate HTML. Stored values are shown through loaded, which registers
 * a row set as a load binder's data on the FormData. The context is built once, the forms2 app is
 * fetched before each test, and after each test the FileStore and the request held by WorkflowUtil
 * are cleared so uploads do not carry over.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FileUtil;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.FileStore;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.model.Organization;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

class FormElementsTest {

    static GenericApplicationContext context;

    @BeforeAll
    static void start() {
        context = Host.createContext();
    }

    @BeforeEach
    void app() {
        // Fetched before each test because several tests attach definitions to
        // AppUtil.getCurrentAppDefinition().
        context.getBean("appService", AppService.class).getAppDefinition("forms2", "1");
    }

    @AfterEach
    void clear() {
        // Uploaded files and the thread's request would otherwise be seen by the next test.
        FileStore.clear();
        WorkflowUtil.setHttpServletRequest(null);
    }

    static <T> T plugin(Class<T> type) {
        return type.cast(context.getBean("pluginManager", PluginManager.class).getPlugin(type.getName()));
    }

    /**
     * Uses the id as the label too, which is what the grids' and fields' error and header lookups
     * see.
     */
    static <T extends Element> T element(T element, String id) {
        element.setProperty("id", id);
        element.setProperty("label", id);
        return element;
    }

    /**
     * Several tests ignore the returned Form and call this only so the element sits among the
     * sibling elements it refers to.
     */
    static Form form(String id, Element... children) {
        Form form = new Form();
        form.setProperty("id", id);
        form.setChildren(new ArrayList<>(List.of(children)));
        return form;
    }

    /**
     * Takes name and value pairs and splits each value on commas, so "o1,o3" posts two values. A
     * value containing a comma cannot be posted whole, and an odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    static FormData posted(String... nameValues) {
        FormData data = new FormData();
        for (int i = 0; i < nameValues.length; i += 2) {
            data.addRequestParameterValues(nameValues[i], nameValues[i + 1].split(","));
        }
        return data;
    }

    /**
     * The anonymous binder never loads anything; registering the row against it on the FormData
     * makes an element using it as load binder see that row as stored data.
     */
    static FormBinder loaded(FormData data, FormRow row) {
        FormBinder binder = new FormBinder() {
            public String getName() { return "stored"; }
            public String getVersion() { return "1"; }
            public String getDescription() { return ""; }
        };
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        data.setLoadBinderData(binder, rows);
        return binder;
    }

    @Test
    void calculationFieldComputesItsEquationFromOtherFieldsOnRenderAndStore() {
        CalculationField total = element(plugin(CalculationField.class), "total");
        // With the posted values, 3 * 12.5 - (4 + 1) / 2 = 37.5 - 2.5 = 35.
        total.setProperty("equation", "qty * price - (discount + 1) / 2");
        form("order", element(new HiddenField(), "qty"), element(new HiddenField(), "price"), element(new HiddenField(), "discount"), total);
        // The posted total of 999 is ignored, because both rendering and formatData recompute it.
        FormData data = posted("qty", "3", "price", "12.5", "discount", "4", "total", "999");

        String html = total.renderTemplate(data, new HashMap<>());
        assertTrue(html.contains("value=\"35\"") && html.contains("readonly"), html);
        assertEquals("35", total.formatData(data).get(0).getProperty("total"));

        // discount - 4 is 0 here, and the division by zero gives an empty value instead of a
        // number.
        total.setProperty("equation", "qty / (discount - 4)");
        assertEquals("", total.formatData(data).get(0).getProperty("total"));
    }

    @Test
    void imageUploadStoresTheImageWithItsThumbnailAndShowsIt() throws Exception {
        ImageUpload photo = element(plugin(ImageUpload.class), "photo");
        form("pet", photo);
        // A 300 by 150 image; the 60 by 30 thumbnail asserted below keeps its 2:1 ratio.
        BufferedImage image = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        request.addFile(new MockMultipartFile("photo", "cat.png", "image/png", png.toByteArray()));
        // The upload element reads the file from the request held by WorkflowUtil, so the request
        // must be set before selfValidate.
        WorkflowUtil.setHttpServletRequest(request);
        FormData data = new FormData();
        assertTrue(photo.selfValidate(data));

        String id = UUID.randomUUID().toString();
        FormRowSet rows = photo.formatData(data);
        rows.get(0).setId(id);
        // The order matters: file names in the row are settled first, then the row is saved, then
        // the file is written under app_formuploads/f2_pet/<id>.
        FileUtil.checkAndUpdateFileName(rows, "f2_pet", id);
        context.getBean("formDataDao", FormDataDao.class).saveOrUpdate("pet", "f2_pet", rows);
        FileUtil.storeFileFromFormRowSet(rows, "f2_pet", id);
        // The upload root is the wflow.home system property, or the temp directory when that is
        // unset.
        File folder = new File(System.getProperty("wflow.home", System.getProperty("java.io.tmpdir")), "app_formuploads/f2_pet/" + id);
        assertNotNull(ImageIO.read(new File(folder, "cat.png")));
        BufferedImage thumbnail = ImageIO.read(new File(folder, "cat.png.thumb.jpg"));
        assertEquals(60, thumbnail.getWidth());
        assertEquals(30, thumbnail.getHeight());

        FormData view = new FormData();
        view.setPrimaryKeyValue(id);
        photo.setLoadBinder(loaded(view, context.getBean("formDataDao", FormDataDao.class).load("pet", "f2_pet", id)));
        String html = photo.renderTemplate(view, new HashMap<>());
        // The rendered field links to the thumbnail through the download path of app forms2,
        // version 1, form pet and the record id.
        assertTrue(html.contains("/web/client/app/forms2/1/form/download/pet/" + id + "/cat.png.thumb.jpg."), html);

        // Cleared so the first upload is not seen by the second validation.
        FileStore.clear();
        request = new MockMultipartHttpServletRequest();
        // A .png name with bytes that are not an image fails validation, and the error is stored
        // under the field id.
        request.addFile(new MockMultipartFile("photo", "notes.png", "image/png", "not an image".getBytes()));
        WorkflowUtil.setHttpServletRequest(request);
        FormData bad = new FormData();
        assertFalse(photo.selfValidate(bad));
        assertEquals("The file is not an image.", bad.getFormErrors().get("photo"));
    }

    @Test
    void multiSelectBoxStoresChosenOptionsOfItsBinderSeparatedAndShowsThemSelected() {
        OrganizationDao orgDao = context.getBean("organizationDao", OrganizationDao.class);
        for (String[] o : new String[][] {{"o1", "Alpha"}, {"o2", "Beta"}, {"o3", "Gamma"}}) {
            Organization org = new Organization();
            org.setId(o[0]);
            org.setName(o[1]);
            orgDao.addOrganization(org);
        }
        MultiSelectBox box = element(plugin(MultiSelectBox.class), "orgs");
        box.setOptionsBinder(plugin(OrganizationOptionsBinder.class));
        form("project", box);

        // The two posted values are stored as one string joined by ";".
        assertEquals("o1;o3", box.formatData(posted("orgs", "o1,o3")).get(0).getProperty("orgs"));

        FormData view = new FormData();
        FormRow stored = new FormRow();
        // The stored string is split on ";" to mark o2 and o3 selected, while o1 stays a plain
        // option.
        stored.setProperty("orgs", "o2;o3");
        box.setLoadBinder(loaded(view, stored));
        String html = box.renderTemplate(view, new HashMap<>());
        assertTrue(html.contains("<option value=\"o1\">Alpha</option>"), html);
        assertTrue(html.contains("<option value=\"o2\" selected=\"selected\">Beta</option>"), html);
        assertTrue(html.contains("<option value=\"o3\" selected=\"selected\">Gamma</option>"), html);
    }

    @Test
    void formGridShowsItsLoadedRowsAndStoresThePostedRows() {
        FormGrid grid = element(plugin(FormGrid.class), "items");
        // Each option map gives a column: "value" is the row property and "label" is the header.
        List<Map<String, String>> columns = List.of(Map.of("value", "name", "label", "Name"), Map.of("value", "qty", "label", "Qty"));
        grid.setProperty("options", columns);
        form("order", grid);
        FormData view = new FormData();
        FormRow loadedRow = new FormRow();
        loadedRow.setProperty("name", "<Pen>");
        loadedRow.setProperty("qty", "2");
        grid.setLoadBinder(loaded(view, loadedRow));
        String html = grid.renderTemplate(view, new HashMap<>());
        // The cell text is HTML-escaped, so "<Pen>" shows as text and not as a tag.
        assertTrue(html.contains("<th>Name</th><th>Qty</th>") && html.contains("<td>&lt;Pen&gt;</td><td>2</td>"), html);

        FormData post = new FormData();
        // A grid posts its rows as a JSON array in the parameter named after its id with
        // "_JSON_DATA" appended.
        post.addRequestParameterValues("items_JSON_DATA", new String[] {"[{\"name\":\"Ink\",\"qty\":\"5\"}]"});
        FormRowSet rows = grid.formatData(post);
        assertTrue(rows.isMultiRow());
        assertEquals("Ink", rows.get(0).getProperty("name"));
        assertEquals("5", rows.get(0).getProperty("qty"));
    }

    @Test
    void richTextEditorKeepsTheHtmlForEditingAndShowsItWhenReadonly() {
        RichTextEditorField notes = element(plugin(RichTextEditorField.class), "notes");
        form("memo", notes);
        String html = "<p>Hello <b>world</b> &amp; all</p>";
        FormData data = posted("notes", html);
        assertEquals(html, notes.formatData(data).get(0).getProperty("notes"));
        // While editable, the HTML sits escaped inside the textarea, so "&amp;" becomes
        // "&amp;amp;".
        assertTrue(notes.renderTemplate(data, new HashMap<>()).contains("<textarea id=\"notes\" name=\"notes\" class=\"richtext-editor\" rows=\"10\">&lt;p&gt;Hello &lt;b&gt;world&lt;/b&gt; &amp;amp; all&lt;/p&gt;</textarea>"));

        notes.setProperty("readonly", "true");
        String shown = notes.renderTemplate(data, new HashMap<>());
        // When readonly, the stored HTML is written unescaped into a div and no textarea is
        // rendered.
        assertTrue(shown.contains("<div class=\"richtext-value\">" + html + "</div>") && !shown.contains("<textarea"), shown);
    }

    @Test
    void aFormBuiltFromItsDefinitionWithoutBinderStoresAndReloadsItsRowAndGrid() {
        FormDefinition lines = new FormDefinition();
        lines.setId("line");
        lines.setTableName("f2_line");
        lines.setAppDefinition(AppUtil.getCurrentAppDefinition());
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(lines);
        // The same MultirowFormBinder serves as the grid's load and store binder, keeping lines in
        // form "line" linked to the memo through the "memo" foreign key.
        String binder = "{\"className\":\"" + MultirowFormBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"line\",\"foreignKey\":\"memo\"}}";
        // The form has no binder of its own, only table f2_memo, which is the case the test name
        // refers to.
        String json = "{\"className\":\"" + Form.class.getName() + "\",\"properties\":{\"id\":\"memo\",\"tableName\":\"f2_memo\"},\"elements\":["
                + "{\"className\":\"" + RichTextEditorField.class.getName() + "\",\"properties\":{\"id\":\"notes\"}},"
                + "{\"className\":\"" + FormGrid.class.getName() + "\",\"properties\":{\"id\":\"lines\",\"options\":[{\"value\":\"name\",\"label\":\"Name\"},"
                + "{\"value\":\"qty\",\"label\":\"Qty\"}]},\"loadBinder\":" + binder + ",\"storeBinder\":" + binder + "}]}";
        FormService formService = context.getBean("formService", FormService.class);
        Form form = (Form) formService.createElementFromJson(json);
        String html = "<p>Tom &amp; Jerry</p>";
        FormData post = posted("notes", html);
        String u = UUID.randomUUID().toString();
        // The ids share one suffix with prefixes c, b, a, so sorting by id would reverse the
        // posted order, and the check below confirms that the posted order survives. Pen has no
        // qty.
        post.addRequestParameterValues("lines_JSON_DATA", new String[] {"[{\"id\":\"c" + u + "\",\"name\":\"Ink\",\"qty\":\"5\"},"
                + "{\"id\":\"b" + u + "\",\"name\":\"Pen\"},{\"id\":\"a" + u + "\",\"name\":\"Cap\"}]"});
        // formatData runs on every element before storing. The store sets the primary key on post,
        // which is read back below.
        formService.storeElementData(form, form, FormUtil.executeElementFormatData(form, post));

        FormData view = new FormData();
        view.setPrimaryKeyValue(post.getPrimaryKeyValue());
        // A fresh form built from the same JSON, so everything shown comes from storage and not
        // from the first form's state.
        form = formService.loadFormData((Form) formService.createElementFromJson(json), view);
        assertEquals(html, FormUtil.getElementPropertyValue(FormUtil.findElement("notes", form, view), view));
        String grid = FormUtil.findElement("lines", form, view).renderTemplate(view, new HashMap<>());
        assertTrue(grid.contains("<th>Name</th><th>Qty</th>") && grid.contains("<td>Ink</td><td>5</td>"), grid);
        // the rows come back in the order they were stored, without the grid's helper jsonrow
        FormRowSet rows = view.getLoadBinderData(FormUtil.findElement("lines", form, view));
        assertEquals(List.of("Ink", "Pen", "Cap"), rows.stream().map(r -> r.getProperty("name")).collect(Collectors.toList()));
        assertFalse(rows.stream().anyMatch(r -> r.containsKey("jsonrow")));
    }

    @Test
    void listGridStoresTheRowsPickedFromADataListAndShowsThemChecked() throws Exception {
        // Uses the MariaDB database URL from DatabaseWizardBindersTest, and the table is dropped
        // and recreated so each run starts with the same three products.
        try (Connection con = DriverManager.getConnection(DatabaseWizardBindersTest.URL, "prinevik", "prinevik"); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS f2_product");
            st.execute("CREATE TABLE f2_product (code VARCHAR(10) PRIMARY KEY, name VARCHAR(50), price VARCHAR(10))");
            st.execute("INSERT INTO f2_product VALUES ('B1','Bolt','0.5'),('N1','Nut','0.2'),('W1','Washer','0.1')");
        }
        // JdbcDataListBinder properties for the datalist: rows come from the SQL ordered by code,
        // and code is the key.
        JSONObject binder = new JSONObject(Map.of("jdbcDriver", "org.mariadb.jdbc.Driver", "jdbcUrl", DatabaseWizardBindersTest.URL,
                "jdbcUser", "prinevik", "jdbcPassword", "prinevik", "sql", "SELECT code, name, price FROM f2_product ORDER BY code", "primaryKey", "code"));
        DatalistDefinition def = new DatalistDefinition();
        def.setId("products");
        def.setAppDefinition(AppUtil.getCurrentAppDefinition());
        def.setJson(new JSONObject().put("id", "products").put("binder", new JSONObject().put("className", JdbcDataListBinder.class.getName()).put("properties", binder)).toString());
        context.getBean("datalistDefinitionDao", DatalistDefinitionDao.class).add(def);

        ListGrid grid = element(plugin(ListGrid.class), "items");
        grid.setProperty("datalistId", "products");
        // keyField names the row property that receives each picked key, here "product".
        grid.setProperty("keyField", "product");
        FormRowSet columns = new FormRowSet();
        for (String c : new String[] {"name", "price"}) {
            FormRow column = new FormRow();
            column.setProperty("value", c);
            column.setProperty("label", c.toUpperCase());
            columns.add(column);
        }
        grid.setProperty("options", columns);
        form("order", grid);

        // "W1,X9,B1" posts three keys. X9 matches no product and is dropped, and W1 stays ahead of
        // B1 even though the SQL returns B1 first, so the posted order is kept. The
        // "order_SUBMITTED" name uses the form id.
        FormRowSet rows = grid.formatData(posted("order_SUBMITTED", "true", "items", "W1,X9,B1"));
        assertTrue(rows.isMultiRow());
        assertEquals(List.of("W1:Washer:0.1", "B1:Bolt:0.5"), rows.stream()
                .map(r -> r.getProperty("product") + ":" + r.getProperty("name") + ":" + r.getProperty("price")).collect(Collectors.toList()));

        FormData view = new FormData();
        // Only the Washer row is registered as stored, so W1 renders checked and B1 unchecked.
        FormBinder stored = loaded(view, rows.get(0));
        grid.setLoadBinder(stored);
        String html = grid.renderTemplate(view, new HashMap<>());
        assertTrue(html.contains("<th>NAME</th><th>PRICE</th>"), html);
        assertTrue(html.contains("value=\"W1\" checked=\"checked\"/></td><td>Washer</td><td>0.1</td>"), html);
        assertTrue(html.contains("value=\"B1\"/></td><td>Bolt</td>"), html);

        // With a minimum of 2 rows, picking only N1 fails validation, and the message is stored
        // under the grid id.
        grid.setProperty("validateMinRow", "2");
        FormData few = posted("order_SUBMITTED", "true", "items", "N1");
        assertFalse(grid.selfValidate(few));
        assertEquals("At least 2 row(s) are required.", few.getFormErrors().get("items"));
    }
}
