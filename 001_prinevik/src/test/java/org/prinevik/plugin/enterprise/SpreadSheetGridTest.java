package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

class SpreadSheetGridTest {

    static GenericApplicationContext context;
    SpreadSheetGrid grid;
    FormBinder binder;

    @BeforeAll
    static void start() {
        context = Host.createContext();
    }

    static FormRow column(String id, String type, String regex) {
        FormRow c = new FormRow();
        c.putAll(Map.of("value", id, "label", id, "formatType", type, "format", "", "regexValidator", regex));
        return c;
    }

    @BeforeEach
    void setUp() {
        context.getBean("appService", AppService.class).getAppDefinition("crm", "1");
        WorkflowUtil.setHttpServletRequest(new MockHttpServletRequest());
        grid = (SpreadSheetGrid) context.getBean("pluginManager", PluginManager.class).getPlugin(SpreadSheetGrid.class.getName());
        grid.setProperty("id", "items");
        grid.setProperty("sortingField", "sort");
        FormRowSet columns = new FormRowSet();
        columns.addAll(List.of(column("name", "text", "[A-Z][a-z]+"), column("pin", "password", ""), column("secret", "encrypted", "")));
        grid.setProperty("options", columns);
        binder = new FormBinder() {
            public String getName() { return "rows"; }
            public String getVersion() { return "1"; }
            public String getDescription() { return ""; }
        };
        grid.setLoadBinder(binder);
        Form form = new Form();
        form.setProperty("id", "order");
        form.setChildren(List.of(grid));
    }

    FormData posted(String json) {
        FormData data = new FormData();
        data.addRequestParameterValues("order_SUBMITTED", new String[] {"true"});
        data.addRequestParameterValues("items_JSON_DATA", new String[] {json});
        return data;
    }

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
        String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString();
        FormRowSet rows = grid.formatData(posted("[{\"id\":\"" + a + "\",\"name\":\"Bolt\",\"pin\":\"1234\",\"secret\":\"s1\"},"
                + "{\"id\":\"" + b + "\",\"name\":\"Nut\",\"pin\":\"\",\"secret\":\"s2\"}]"));
        assertTrue(rows.isMultiRow());
        context.getBean("formDataDao", FormDataDao.class).saveOrUpdate("items", "grid_items", rows);

        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        Map<String, Object> first = db.queryForMap("SELECT c_name, c_pin, c_secret, c_sort FROM app_fd_grid_items WHERE id = ?", a);
        assertEquals("Bolt", first.get("c_name"));
        assertEquals("1234", SecurityUtil.decrypt((String) first.get("c_pin")));
        assertEquals("s1", SecurityUtil.decrypt((String) first.get("c_secret")));
        assertEquals("0", first.get("c_sort"));
        assertEquals(Map.of("c_pin", "", "c_sort", "1"), db.queryForMap("SELECT c_pin, c_sort FROM app_fd_grid_items WHERE id = ?", b));

        FormData view = new FormData();
        view.setLoadBinderData(binder, stored("grid_items", b, a));
        Map<String, Object> model = new HashMap<>();
        String html = grid.renderTemplate(view, model);
        assertTrue(html.indexOf("Bolt") > 0 && html.indexOf("Bolt") < html.indexOf("Nut"), html);
        assertTrue(html.contains("****SECURE VALUE****") && html.contains("s1") && !html.contains("1234"), html);
        assertTrue(html.contains("_nonce="), html);

        FormData edit = posted("[{\"id\":\"" + a + "\",\"name\":\"Bolt\",\"pin\":\"****SECURE VALUE****\",\"secret\":\"s1\"}]");
        edit.setLoadBinderData(binder, stored("grid_items", a));
        FormRow again = grid.formatData(edit).get(0);
        assertEquals(first.get("c_pin"), again.getProperty("pin"));
    }

    @Test
    void refusesCellsThatMissTheColumnPatternAndTooFewRows() {
        FormData bad = posted("[{\"id\":\"1\",\"name\":\"bolt\",\"pin\":\"\",\"secret\":\"\"}]");
        assertFalse(grid.selfValidate(bad));
        assertEquals("A cell holds an invalid value.", bad.getFormErrors().get("items"));
        assertTrue(grid.selfValidate(posted("[{\"id\":\"1\",\"name\":\"Bolt\",\"pin\":\"\",\"secret\":\"\"}]")));

        grid.setProperty("validateMinRow", "2");
        FormData few = posted("[{\"id\":\"1\",\"name\":\"Bolt\",\"pin\":\"\",\"secret\":\"\"}]");
        assertFalse(grid.selfValidate(few));
        assertEquals("At least 2 row(s) are required.", few.getFormErrors().get("items"));
    }
}
