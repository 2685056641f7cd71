/*
 * Tests the list filter types against a sale form created in start. Each test builds a list whose
 * request parameters carry the filter input, gets a query object from the filter, and checks the
 * sale ids that getData returns through ids(). The options formatter and the nested list formatter
 * are checked as well. The four sales are s1 (new), s2 (paid), s3 (shipped, with a time of day on
 * s2's date) and s4 (paid;gift, on a later month).
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The filter types narrow a list of sales stored in MariaDB; the formatter shows option labels. */
class DataListFiltersTest {

    static GenericApplicationContext context;
    static PluginManager pluginManager;
    /**
     * Value/label pairs shared by the select box filter and the options formatter.
     */
    static final Object[] OPTIONS = {Map.of("value", "new", "label", "New"), Map.of("value", "paid", "label", "Paid"),
        Map.of("value", "shipped", "label", "Shipped"), Map.of("value", "gift", "label", "Gift")};

    @BeforeAll
    static void start() {
        context = Host.createContext();
        pluginManager = context.getBean("pluginManager", PluginManager.class);
        // Dropped first so only the four sales below are in the table.
        new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class)).execute("DROP TABLE IF EXISTS app_fd_afr_sale");
        FormDefinition def = new FormDefinition();
        def.setId("sale");
        def.setTableName("afr_sale");
        def.setAppDefinition(context.getBean("appService", AppService.class).getAppDefinition("crm", "1"));
        // Only the id, table and app are set; the form has no JSON definition.
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
        FormRowSet rows = new FormRowSet();
        rows.addAll(List.of(sale("s1", "2024-03-01", "new"), sale("s2", "2024-03-05", "paid"),
                sale("s3", "2024-03-05 14:30", "shipped"), sale("s4", "2024-04-10", "paid;gift")));
        context.getBean("appService", AppService.class).storeFormData("crm", "1", "sale", rows, null);
    }

    static FormRow sale(String id, String date, String status) {
        FormRow row = new FormRow();
        row.setId(id);
        row.setProperty("saleDate", date);
        row.setProperty("status", status);
        return row;
    }

    /**
     * Takes parameter name/value pairs, under the fn_-prefixed names the filters read.
     */
    static DataList list(String... paramsAndValues) {
        AdvancedFormRowDataListBinder binder = (AdvancedFormRowDataListBinder) pluginManager.getPlugin(AdvancedFormRowDataListBinder.class.getName());
        binder.setProperty("formDefId", "sale");
        DataList list = new DataList();
        list.setColumns(new DataListColumn[] {new DataListColumn("id", "ID", true), new DataListColumn("status", "Status", true)});
        list.setBinder(binder);
        Map<String, String[]> params = new java.util.HashMap<>();
        for (int i = 0; i < paramsAndValues.length; i += 2) {
            // A repeated name is merged into a two-element array, so ("fn_status", "new",
            // "fn_status", "gift") gives {"new", "gift"}. A third repeat would keep only the first
            // and the newest value.
            params.merge(paramsAndValues[i], new String[] {paramsAndValues[i + 1]}, (a, b) -> new String[] {a[0], b[0]});
        }
        list.setRequestParamMap(params);
        return list;
    }

    static List<Object> ids(DataList list, DataListFilterQueryObject filter) {
        List<Object> ids = new ArrayList<>();
        // Applies the one filter given, sorted by id ascending, for at most 10 rows.
        for (Object row : list.getBinder().getData(list, list.getBinder().getProperties(), new DataListFilterQueryObject[] {filter}, "id", false, 0, 10)) {
            ids.add(((Map) row).get("id"));
        }
        return ids;
    }

    @Test
    void dateFilterKeepsTheRowsOfThePickedDay() {
        DateDataListFilterType filter = (DateDataListFilterType) pluginManager.getPlugin(DateDataListFilterType.class.getName());
        DataList list = list("fn_saleDate", "2024-03-05");
        // The picked day keeps s2 and also s3, whose stored value adds a time to the same day.
        assertEquals(List.of("s2", "s3"), ids(list, filter.getQueryObject(list, "saleDate")));
        assertTrue(filter.getTemplate(list, "saleDate", "Date").contains("name=\"fn_saleDate\" value=\"2024-03-05\""));
        // A day/month/year value is not accepted and gives a null query object.
        assertNull(filter.getQueryObject(list("fn_saleDate", "05/03/2024"), "saleDate"));
    }

    @Test
    void dateRangeFilterKeepsTheRowsBetweenBothDaysIncluded() {
        DateRangeDataListFilterType filter = (DateRangeDataListFilterType) pluginManager.getPlugin(DateRangeDataListFilterType.class.getName());
        DataList march = list("fn_saleDate_from", "2024-03-02", "fn_saleDate_to", "2024-03-05");
        // Both ends are included: s2 and s3 fall on the upper day and are kept, while s1 lies
        // before the lower day.
        assertEquals(List.of("s2", "s3"), ids(march, filter.getQueryObject(march, "saleDate")));
        DataList from = list("fn_saleDate_from", "2024-03-05");
        // With only a lower day, every later sale is kept, including s4.
        assertEquals(List.of("s2", "s3", "s4"), ids(from, filter.getQueryObject(from, "saleDate")));
        assertTrue(filter.getTemplate(march, "saleDate", "Date").contains("name=\"fn_saleDate_to\" value=\"2024-03-05\""));
    }

    @Test
    void selectBoxFilterKeepsTheRowsHoldingAPickedValue() {
        SelectBoxDataListFilterType filter = (SelectBoxDataListFilterType) pluginManager.getPlugin(SelectBoxDataListFilterType.class.getName());
        filter.setProperty("options", OPTIONS);
        filter.setProperty("multiple", "true");
        DataList list = list("fn_status", "new", "fn_status", "gift");
        // Picking new or gift keeps s1 and s4, whose stored "paid;gift" holds gift.
        assertEquals(List.of("s1", "s4"), ids(list, filter.getQueryObject(list, "status")));
        String html = filter.getTemplate(list, "status", "Status");
        assertTrue(html.contains("<option value=\"gift\" selected>Gift</option>") && html.contains("<option value=\"paid\">Paid</option>"), html);
        // An empty picked value gives a null query object.
        assertNull(filter.getQueryObject(list("fn_status", ""), "status"));
    }

    @Test
    void optionsValueFormatterShowsTheLabelsOfTheStoredValues() {
        OptionsValueFormatter formatter = (OptionsValueFormatter) pluginManager.getPlugin(OptionsValueFormatter.class.getName());
        formatter.setProperty("options", OPTIONS);
        DataList list = list();
        List<String> shown = new ArrayList<>();
        // Null filters and null start and row count read every sale.
        for (Object row : list.getBinder().getData(list, list.getBinder().getProperties(), null, "id", false, null, null)) {
            shown.add(formatter.format(list, list.getColumns()[1], row, ((Map) row).get("status")));
        }
        // s4's "paid;gift" becomes "Paid, Gift": each value is mapped to its label and the labels
        // are joined.
        assertEquals(List.of("New", "Paid", "Shipped", "Paid, Gift"), shown);
        // A value with no matching option is returned unchanged, even with a null row.
        assertEquals("other", formatter.format(list, list.getColumns()[1], null, "other"));
    }

    @Test
    void nestedDatalistFormatterOffersTheSettingsItReads() {
        NestedDatalistFormatter formatter = (NestedDatalistFormatter) pluginManager.getPlugin(NestedDatalistFormatter.class.getName());
        // The property options are a JSON array; the names are read from the first entry's
        // "properties" in order.
        JSONArray properties = new JSONArray(formatter.getPropertyOptions()).getJSONObject(0).getJSONArray("properties");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < properties.length(); i++) {
            names.add(properties.getJSONObject(i).getString("name"));
        }
        assertEquals(List.of("datalistId", "foreignKey", "customHeaderColor", "headerFontColor", "headerColor"), names);
        assertEquals(NestedDatalistFormatter.class.getName(), formatter.getClassName());
    }
}
