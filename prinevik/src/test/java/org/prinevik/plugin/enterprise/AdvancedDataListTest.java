/*
 * Tests the advanced form-row list binder and the formatters and templates that show its rows,
 * using two forms, customer and order, that start creates and fills once for every test. The
 * helpers build form JSON, rows, binder property sets and lists, and rows() reads a list through
 * the binder's getData with no filters and at most ten rows. All tests share the static context,
 * the plugin manager and the stored rows. Each binder is fetched from the plugin manager with
 * formDefId "order". The expected numbers follow from the four orders: books with amounts 10, 20.5
 * and 7, and toys with 5.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** Lists built from form rows stored in MariaDB: joins, filters, groups, sums, formatted and laid out. */
class AdvancedDataListTest {

    /**
     * Created once in start and used by every helper to look up beans by name.
     */
    static GenericApplicationContext context;
    static PluginManager pluginManager;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        pluginManager = context.getBean("pluginManager", PluginManager.class);
        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        // Both tables are dropped before the rows are stored, so the counts and sums asserted
        // below see only the rows stored here, not rows left by an earlier run.
        db.execute("DROP TABLE IF EXISTS app_fd_afr_order");
        db.execute("DROP TABLE IF EXISTS app_fd_afr_customer");
        // The forms are attached to app "crm" version "1", the same app and version that store()
        // writes to.
        AppDefinition app = context.getBean("appService", AppService.class).getAppDefinition("crm", "1");
        form(app, "customer", "afr_customer", "name", "Name");
        // The order's "customer" field holds a customer row id (c1 or c2), which the join in the
        // first test matches against afr_customer.id.
        form(app, "order", "afr_order", "customer", "Customer", "category", "Category", "amount", "Amount");
        store("customer", row("c1", "name", "Alice"), row("c2", "name", "Bob"));
        // Worked totals for later assertions: books = 10 + 20.5 + 7 = 37.5 over 3 orders, and toys
        // = 5 over 1 order.
        store("order", row("o1", "customer", "c1", "category", "books", "amount", "10"),
                row("o2", "customer", "c1", "category", "books", "amount", "20.5"),
                row("o3", "customer", "c2", "category", "toys", "amount", "5"),
                row("o4", "customer", "c2", "category", "books", "amount", "7"));
    }

    /**
     * Arguments come in field/label pairs, one HiddenField per pair. An odd count makes
     * fieldsAndLabels[i + 1] throw ArrayIndexOutOfBoundsException. For example, ("name", "Name")
     * yields one element whose properties are id "name" and label "Name".
     */
    static void form(AppDefinition app, String id, String table, String... fieldsAndLabels) {
        StringBuilder elements = new StringBuilder();
        for (int i = 0; i < fieldsAndLabels.length; i += 2) {
            // A comma is written only before the second and later elements, so the elements array
            // stays valid JSON.
            elements.append(i > 0 ? "," : "").append("{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"")
                    .append(fieldsAndLabels[i]).append("\",\"label\":\"").append(fieldsAndLabels[i + 1]).append("\"}}");
        }
        FormDefinition def = new FormDefinition();
        def.setId(id);
        def.setTableName(table);
        def.setAppDefinition(app);
        def.setJson("{\"className\":\"org.prinevik.apps.form.model.Form\",\"properties\":{\"id\":\"" + id + "\",\"tableName\":\"" + table + "\"},\"elements\":[" + elements + "]}");
        // Saving through the form definition DAO lets storeFormData and the binder find the form
        // by its id.
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
    }

    /**
     * Takes the row id, then field/value pairs; an odd count throws as in form().
     */
    static FormRow row(String id, String... fieldsAndValues) {
        FormRow row = new FormRow();
        row.setId(id);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.setProperty(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    /**
     * All rows go into one set and are stored in a single storeFormData call for app crm version
     * 1.
     */
    static void store(String formDefId, FormRow... rows) {
        FormRowSet set = new FormRowSet();
        set.addAll(List.of(rows));
        context.getBean("appService", AppService.class).storeFormData("crm", "1", formDefId, set, null);
    }

    /**
     * Key/value pairs; a repeated key keeps the last value.
     */
    static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * formDefId is set before the caller's pairs, so a caller could override it. Values are
     * Objects so that arrays of maps can be passed for joins, filters, function columns and
     * aggregates.
     */
    static AdvancedFormRowDataListBinder binder(Object... propertiesAndValues) {
        AdvancedFormRowDataListBinder binder = (AdvancedFormRowDataListBinder) pluginManager.getPlugin(AdvancedFormRowDataListBinder.class.getName());
        binder.setProperty("formDefId", "order");
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            binder.setProperty((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        return binder;
    }

    /**
     * Name/label pairs become the list's columns in the order given, under the list id "orders".
     */
    static DataList list(AdvancedFormRowDataListBinder binder, String... namesAndLabels) {
        List<DataListColumn> columns = new ArrayList<>();
        for (int i = 0; i < namesAndLabels.length; i += 2) {
            columns.add(new DataListColumn(namesAndLabels[i], namesAndLabels[i + 1], true));
        }
        DataList list = new DataList();
        list.setId("orders");
        list.setColumns(columns.toArray(new DataListColumn[0]));
        list.setBinder(binder);
        return list;
    }

    static List<Map<String, Object>> rows(DataList list, String sort, Boolean desc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // No filters, the caller's sort column and direction, start 0 and at most 10 rows; with
        // four orders the limit never cuts a result.
        for (Object row : list.getBinder().getData(list, list.getBinder().getProperties(), new DataListFilterQueryObject[0], sort, desc, 0, 10)) {
            rows.add((Map<String, Object>) row);
        }
        return rows;
    }

    /**
     * Groups orders by category with a SUM of amount and a COUNT of id; the tests read these back
     * as AFD_SUM_amount and AFD_COUNT_id.
     */
    static AdvancedFormRowDataListBinder byCategory() {
        return binder("groupBy", "category",
                "aggregateField", new Object[] {map("field", "amount", "function", "AFD_SUM_"), map("field", "id", "function", "AFD_COUNT_")});
    }

    @Test
    void listsJoinedFilteredRowsWithFunctionColumnsAndGroupsWithSumsAndHaving() {
        // Joins the customer table where afr_customer.id equals the order's customer field, which
        // exposes afr_customer.name on each order row.
        Object[] join = {map("tableName", "afr_customer", "fieldId", "afr_customer.id", "joinFieldId", "customer")};
        // amount > 6 keeps o1 (10), o2 (20.5) and o4 (7) and drops o3 (5).
        Object[] amountOver6 = {map("join", "AND", "field", "amount", "operator", ">", "value", "6")};
        // Declares a computed column aliased "twice"; its values are read under AFD_FUNC_twice.
        Object[] twice = {map("alias", "twice", "function", "amount * 2")};

        Map<String, String> labels = new HashMap<>();
        // The labels come from getColumns. Form fields keep their form label, aggregates get "
        // (SUM)" added, joined fields are labelled by their qualified name, and function columns
        // by their alias.
        for (DataListColumn c : binder("joins", join, "functionColumns", twice, "aggregateField", new Object[] {map("field", "amount", "function", "AFD_SUM_")}).getColumns()) {
            labels.put(c.getName(), c.getLabel());
        }
        assertEquals("Amount", labels.get("amount"));
        assertEquals("Amount (SUM)", labels.get("AFD_SUM_amount"));
        assertEquals("afr_customer.name", labels.get("afr_customer.name"));
        assertEquals("twice", labels.get("AFD_FUNC_twice"));

        DataList joined = list(binder("joins", join, "filters", amountOver6, "functionColumns", twice),
                "id", "ID", "afr_customer.name", "Customer", "amount", "Amount", "AFD_FUNC_twice", "Twice");
        // Ascending by twice: o4 = 14, o1 = 20, o2 = 41, which gives the order o4, o1, o2.
        List<Map<String, Object>> rows = rows(joined, "AFD_FUNC_twice", false);
        assertEquals(List.of("o4", "o1", "o2"), rows.stream().map(r -> r.get("id")).toList());
        assertEquals(List.of("Bob", "Alice", "Alice"), rows.stream().map(r -> r.get("afr_customer.name")).toList());
        // o2's amount is 20.5, and 20.5 × 2 = 41.0.
        assertEquals(41.0, ((Number) rows.get(2).get("AFD_FUNC_twice")).doubleValue());
        // The total count applies the filter too, giving 3 rather than 4 orders.
        assertEquals(3, joined.getBinder().getDataTotalRowCount(joined, joined.getBinder().getProperties(), new DataListFilterQueryObject[0]));

        DataList groups = list(byCategory(), "category", "Category", "AFD_SUM_amount", "Total", "AFD_COUNT_id", "Orders");
        // Descending by sum: books 37.5 comes before toys 5.
        rows = rows(groups, "AFD_SUM_amount", true);
        assertEquals(List.of("books", "toys"), rows.stream().map(r -> r.get("category")).toList());
        assertEquals("37.5", rows.get(0).get("AFD_SUM_amount").toString());
        // Books has three orders: o1, o2 and o4.
        assertEquals(3L, ((Number) rows.get(0).get("AFD_COUNT_id")).longValue());
        // In a grouped list the reported primary key column is the group-by field.
        assertEquals("category", groups.getBinder().getPrimaryKeyColumnName());

        AdvancedFormRowDataListBinder having = byCategory();
        // HAVING SUM(amount) > 10 keeps books (37.5) and drops toys (5).
        having.setProperty("having", new Object[] {map("join", "AND", "function", "AFD_SUM_", "field", "amount", "operator", ">", "value", "10")});
        DataList big = list(having, "category", "Category", "AFD_SUM_amount", "Total");
        // Null sort and direction are accepted and still return the single group.
        assertEquals(List.of("books"), rows(big, null, null).stream().map(r -> r.get("category")).toList());
        // The total count honours HAVING as well, giving 1 group.
        assertEquals(1, having.getDataTotalRowCount(big, having.getProperties(), new DataListFilterQueryObject[0]));
    }

    @Test
    void inboxListsOnlyTheRecordsOfTheCurrentUsersOpenAssignments() {
        // The test expects the inbox to list only o2, the record whose id equals this activity's
        // process id, while the activity is assigned to afr_ann in state open.not_running.
        WorkflowActivity review = new WorkflowActivity();
        review.setId("afr_o2_review");
        review.setProcessId("o2");
        review.setState("open.not_running");
        review.setAssignmentUsers(new String[] {"afr_ann"});
        context.getBean("workflowManager", WorkflowManager.class).addActivity(review);
        // The inbox is read for the user set on the current thread; it is cleared at the end of
        // the test.
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser("afr_ann");

        DataList inbox = list(binder(), "id", "ID", "amount", "Amount");
        inbox.setInbox(true);
        AdvancedFormRowDataListBinder binder = (AdvancedFormRowDataListBinder) inbox.getBinder();
        List<Object> ids = new ArrayList<>();
        // Reads the inbox sorted by id, with no filters, from row 0 for at most 10 rows.
        for (Object row : binder.getInboxData(inbox, binder.getProperties(), new DataListFilterQueryObject[0], "id", false, 0, 10)) {
            ids.add(((Map) row).get("id"));
        }
        assertEquals(List.of("o2"), ids);
        assertEquals(1, binder.getInboxDataTotalRowCount(inbox, binder.getProperties(), new DataListFilterQueryObject[0]));
        context.getBean("workflowUserManager", WorkflowUserManager.class).clearCurrentThreadUser();
    }

    @Test
    void beanShellFormatterShowsWhatTheScriptReturns() {
        DataList groups = list(byCategory(), "category", "Category", "AFD_SUM_amount", "Total");
        BeanShellFormatter formatter = (BeanShellFormatter) pluginManager.getPlugin(BeanShellFormatter.class.getName());
        // The script receives value, row and column; an empty value gives "-", otherwise category,
        // value and column label.
        formatter.setProperty("script", "value.isEmpty() ? \"-\" : row.get(\"category\") + \": \" + value + \" \" + column.getLabel()");
        // Sorting by category ascending puts books first.
        Map<String, Object> books = rows(groups, "category", false).get(0);
        // columns[1] is the Total column, so books gives "books: " + 37.5 + " " + "Total".
        assertEquals("books: 37.5 Total", formatter.format(groups, groups.getColumns()[1], books, books.get("AFD_SUM_amount")));
        // The assertion expects a null value to take the "-" branch as well.
        assertEquals("-", formatter.format(groups, groups.getColumns()[1], books, null));
    }

    /** The categories' totals, from the list's JSON definition: the category shown by an options formatter. */
    static DataList formattedByCategory() {
        // The list is built from JSON. Its category column uses an options formatter that maps
        // books to "Books!". Toys has no option and is expected to show as stored.
        return context.getBean("dataListService", DataListService.class).fromJson("{\"id\":\"orders\",\"binder\":{\"className\":\""
                + AdvancedFormRowDataListBinder.class.getName() + "\",\"properties\":{\"formDefId\":\"order\",\"groupBy\":\"category\","
                + "\"aggregateField\":[{\"field\":\"amount\",\"function\":\"AFD_SUM_\"}]}},\"columns\":[{\"name\":\"category\",\"label\":\"Category\","
                + "\"format\":{\"className\":\"" + OptionsValueFormatter.class.getName() + "\",\"properties\":{\"options\":[{\"value\":\"books\",\"label\":\"Books!\"}]}}},"
                + "{\"name\":\"AFD_SUM_amount\",\"label\":\"Total\"}]}");
    }

    @Test
    void columnTemplateRendersEachRowAsLabelledFormattedFields() {
        ColumnDataListTemplate template = (ColumnDataListTemplate) pluginManager.getPlugin(ColumnDataListTemplate.class.getName());
        template.setDatalist(formattedByCategory());
        // Collapsing whitespace keeps the assertions independent of the template's line breaks and
        // indentation.
        String html = template.getTemplate().replaceAll("\\s+", " ");
        assertTrue(html.contains("<span class=\"label\">Category</span> <span class=\"value\">Books!</span>"), html);
        // The 5 is the toys total, shown under the Total label.
        assertTrue(html.contains("<span class=\"label\">Total</span> <span class=\"value\">5</span>"), html);
        // The books total, 37.5, must appear somewhere past the start of the HTML.
        assertTrue(html.indexOf("37.5") > 0, html);
    }

    @Test
    void simpleTemplateRendersEachRowAsAListItem() {
        SimpleListTemplate template = (SimpleListTemplate) pluginManager.getPlugin(SimpleListTemplate.class.getName());
        template.setDatalist(formattedByCategory());
        String html = template.getTemplate().replaceAll("\\s+", " ");
        // Each group becomes one list item, with spans named after the columns and the formatted
        // category label.
        assertTrue(html.contains("<li><span class=\"category\">Books!</span> <span class=\"AFD_SUM_amount\">37.5</span></li>"), html);
        // Toys has no matching option, so its raw value is shown.
        assertTrue(html.contains("<li><span class=\"category\">toys</span> <span class=\"AFD_SUM_amount\">5</span></li>"), html);
    }
}
