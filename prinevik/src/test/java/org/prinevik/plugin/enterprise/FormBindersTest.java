/*
 * Tests form binders taken from the pluginManager bean against one shared context. The options
 * binders for departments, grades, groups and users read the built-in directory DAOs and are
 * checked for order, filters and an empty option. JsonFormBinder loads and stores a record over
 * HTTP, talking to a JDK HttpServer that keeps records in a map. MultirowFormBinder keeps grid
 * rows as records of another form, linked by a foreign key, and is checked across a store, an edit
 * and a reload. The forms2 app definition, version 1, is fetched once in start, and the multirow
 * test attaches its form definition to AppUtil.getCurrentAppDefinition().
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.lib.Grid;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.directory.dao.DepartmentDao;
import org.prinevik.directory.dao.GradeDao;
import org.prinevik.directory.dao.GroupDao;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

import com.sun.net.httpserver.HttpServer;

class FormBindersTest {

    static GenericApplicationContext context;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        context.getBean("appService", AppService.class).getAppDefinition("forms2", "1");
    }

    /**
     * The cast fails fast if the plugin manager returns a different class for that name.
     */
    static <T> T plugin(Class<T> type) {
        return type.cast(context.getBean("pluginManager", PluginManager.class).getPlugin(type.getName()));
    }

    /**
     * Loads options with an empty HiddenField and FormData and flattens each row to "value=label",
     * keeping the binder's order so the tests can assert sorting.
     */
    static List<String> options(FormBinder binder) {
        return ((FormLoadOptionsBinder) binder).load(new HiddenField(), null, new FormData()).stream()
                .map(r -> r.getProperty("value") + "=" + r.getProperty("label")).collect(Collectors.toList());
    }

    @Test
    void directoryOptionsBindersListTheUnitsOfAnOrganizationAndItsUsers() {
        Organization org = new Organization();
        org.setId("acme");
        org.setName("Acme");
        context.getBean("organizationDao", OrganizationDao.class).addOrganization(org);
        // Inserted in the order d2, d1, d3 and expected back as Finance, Other, Sales, which
        // proves the binder sorts by name. d3 has no organization, so an orgId filter drops it.
        for (String[] d : new String[][] {{"d2", "Sales", "acme"}, {"d1", "Finance", "acme"}, {"d3", "Other", null}}) {
            Department dept = new Department();
            dept.setId(d[0]);
            dept.setName(d[1]);
            dept.setOrganization(d[2] != null ? org : null);
            context.getBean("departmentDao", DepartmentDao.class).addDepartment(dept);
            // Each department gets a grade and a group with the same organization, their ids
            // prefixed "g" and "t".
            Grade grade = new Grade();
            grade.setId("g" + d[0]);
            grade.setName("Grade " + d[1]);
            grade.setOrganization(d[2] != null ? org : null);
            context.getBean("gradeDao", GradeDao.class).addGrade(grade);
            Group group = new Group();
            group.setId("t" + d[0]);
            group.setName("Team " + d[1]);
            group.setOrganization(d[2] != null ? org : null);
            context.getBean("groupDao", GroupDao.class).addGroup(group);
        }
        // Amy and Zed join group td1; Bob has no last name and no group, which tests both the
        // label without a surname and the groupId filter.
        for (String[] u : new String[][] {{"zed", "Zed", "Young"}, {"amy", "Amy", "Stone"}, {"bob", "Bob", null}}) {
            User user = new User();
            user.setId(u[0]);
            user.setUsername(u[0]);
            user.setFirstName(u[1]);
            user.setLastName(u[2]);
            // The group is read back from the DAO so the user refers to the stored td1 record.
            user.setGroups("bob".equals(u[0]) ? Set.of() : Set.of(context.getBean("groupDao", GroupDao.class).getGroup("td1")));
            context.getBean("userDao", UserDao.class).addUser(user);
        }

        DepartmentOptionsBinder departments = plugin(DepartmentOptionsBinder.class);
        assertEquals(List.of("d1=Finance", "d3=Other", "d2=Sales"), options(departments));
        // With orgId set, d3 disappears; addEmptyOption puts a row with an empty value and
        // emptyLabel "-" first, giving "=-".
        departments.setProperty("orgId", "acme");
        departments.setProperty("addEmptyOption", "true");
        departments.setProperty("emptyLabel", "-");
        assertEquals(List.of("=-", "d1=Finance", "d2=Sales"), options(departments));

        GradeOptionsBinder grades = plugin(GradeOptionsBinder.class);
        grades.setProperty("orgId", "acme");
        assertEquals(List.of("gd1=Grade Finance", "gd2=Grade Sales"), options(grades));

        GroupOptionsBinder groups = plugin(GroupOptionsBinder.class);
        groups.setProperty("orgId", "acme");
        assertEquals(List.of("td1=Team Finance", "td2=Team Sales"), options(groups));

        UserOptionsBinder users = plugin(UserOptionsBinder.class);
        // The label is first name plus last name, and with no last name it is just "Bob", with no
        // trailing space.
        assertEquals(List.of("amy=Amy Stone", "bob=Bob", "zed=Zed Young"), options(users));
        // Only members of td1 remain, so Bob drops out.
        users.setProperty("groupId", "td1");
        assertEquals(List.of("amy=Amy Stone", "zed=Zed Young"), options(users));
    }

    @Test
    void jsonFormBinderLoadsAndStoresARecordThroughAJsonService() throws Exception {
        // A concurrent map, because the server's handler thread writes records while the test
        // thread reads them.
        Map<String, String> records = new ConcurrentHashMap<>();
        records.put("P1", "{\"id\":\"P1\",\"name\":\"Widget\",\"price\":12.5,\"note\":null}");
        // Port 0 picks a free port; the URL below reads it back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/product/", exchange -> {
            // The key is whatever follows "/api/product/", that is, the value substituted for {id}
            // in the binder's URL.
            String key = exchange.getRequestURI().getPath().substring("/api/product/".length());
            // A POST stores the body and then falls through to the read below, so the stored
            // record is echoed back.
            if ("POST".equals(exchange.getRequestMethod())) {
                records.put(key, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            String body = records.get(key);
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // Unknown keys get 404. A length of -1 tells HttpServer there is no response body,
            // because a length of 0 would mean a chunked body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            JsonFormBinder binder = plugin(JsonFormBinder.class);
            // {id} is replaced by the primary key, so loading "P1" requests /api/product/P1.
            binder.setProperty("jsonUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/product/{id}");
            FormRowSet loaded = binder.load(new Form(), "P1", new FormData());
            assertEquals(1, loaded.size());
            assertEquals("Widget", loaded.get(0).getProperty("name"));
            // The JSON number 12.5 comes back as the string "12.5", and JSON null becomes an empty
            // string.
            assertEquals("12.5", loaded.get(0).getProperty("price"));
            assertEquals("", loaded.get(0).getProperty("note"));
            // A 404 gives an empty row set rather than an error.
            assertEquals(0, binder.load(new Form(), "P9", new FormData()).size());

            FormRow row = new FormRow();
            row.setProperty("name", "Gadget");
            FormRowSet rows = new FormRowSet();
            rows.add(row);
            FormData data = new FormData();
            // The FormData primary key picks the URL for the store, so the row is posted to
            // /api/product/P2.
            data.setPrimaryKeyValue("P2");
            binder.store(new Form(), rows, data);
            // Reads what the server actually received, then confirms that a fresh load returns it.
            assertEquals("Gadget", new JSONObject(records.get("P2")).getString("name"));
            assertEquals("Gadget", binder.load(new Form(), "P2", new FormData()).get(0).getProperty("name"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    void multirowFormBinderKeepsGridRowsAsLinkedRecordsOfAnotherForm() {
        // The binder looks up formDefId in the current app, so the definition and its table must
        // be registered first.
        FormDefinition def = new FormDefinition();
        def.setId("order_item");
        def.setTableName("f2_order_item");
        def.setAppDefinition(AppUtil.getCurrentAppDefinition());
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
        MultirowFormBinder binder = plugin(MultirowFormBinder.class);
        binder.setProperty("formDefId", "order_item");
        binder.setProperty("foreignKey", "order_id");
        Grid grid = new Grid();
        grid.setProperty("id", "items");
        Form form = new Form();
        form.setProperty("id", "order");
        form.setChildren(List.of(grid));

        // A random order id keeps rows from other runs or tests out of the load.
        String order = UUID.randomUUID().toString();
        FormData data = new FormData();
        data.setPrimaryKeyValue(order);
        // Stores two grid rows, each linked to the order through the order_id column.
        FormRowSet rows = binder.store(grid, posted("[{\"item\":\"Bolt\",\"qty\":\"4\"},{\"item\":\"Nut\",\"qty\":\"9\"}]"), data);
        assertEquals(Map.of("Bolt", "4", "Nut", "9"), items(binder.load(grid, order, data), order));
        // An order with no stored rows loads as an empty set.
        assertEquals(0, binder.load(grid, UUID.randomUUID().toString(), data).size());

        // Rows returned by store carry their ids; Bolt keeps its id, so the next store updates it
        // instead of inserting a copy.
        FormRow bolt = rows.stream().filter(r -> "Bolt".equals(r.getProperty("item"))).findFirst().get();
        bolt.setProperty("qty", "5");
        FormRowSet edited = new FormRowSet();
        // Marked multi-row as a grid would post it. Nut is left out so the next store drops it,
        // and Washer is new.
        edited.setMultiRow(true);
        edited.add(bolt);
        edited.addAll(posted("[{\"item\":\"Washer\",\"qty\":\"2\"}]"));
        binder.store(grid, edited, data);
        FormRowSet reloaded = binder.load(grid, order, data);
        assertEquals(Map.of("Bolt", "5", "Washer", "2"), items(reloaded, order));
        // The edited row is the same record, identified by its original id.
        assertTrue(reloaded.stream().anyMatch(r -> r.getId().equals(bolt.getId())));
    }

    /** Grid rows as a grid posts them (formatData drops the "jsonrow" copy). */
    static FormRowSet posted(String json) {
        FormRowSet rows = FormUtil.jsonToFormRowSet(json);
        rows.forEach(r -> r.remove("jsonrow"));
        return rows;
    }

    static Map<String, String> items(FormRowSet rows, String order) {
        // Checks that every row carries the order as its foreign key; toMap would throw if two
        // rows had the same item name.
        assertTrue(rows.isMultiRow());
        rows.forEach(r -> assertEquals(order, r.getProperty("order_id")));
        return rows.stream().collect(Collectors.toMap(r -> r.getProperty("item"), r -> r.getProperty("qty")));
    }
}
