/*
 * Exercises the database wizard datalist binder against MariaDB tables of cities and countries. It
 * is driven directly through getColumns, getData and getDataTotalRowCount, and also through a
 * DataList built from JSON by the platform's DataListService. A Spring context and a Felix
 * framework are started once for the class, two directory users with admin and user roles are
 * added, and the tables are created and filled once, so the tests only read them. The webService
 * tests switch the current thread user to check that table and column listings are served to
 * admins only.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.Felix;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class DatabaseWizardDatalistBinderTest {

    /**
     * Shared by all tests: start creates both once and stop shuts the framework down.
     */
    static GenericApplicationContext context;
    static Felix felix;

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        // Each pair is a user id and a role id; dla holds ROLE_ADMIN and dlu ROLE_USER, for the
        // web service test.
        for (String[] u : new String[][] {{"dla", "ROLE_ADMIN"}, {"dlu", "ROLE_USER"}}) {
            Role role = new Role();
            role.setId(u[1]);
            User user = new User();
            user.setId(u[0]);
            user.setUsername(u[0]);
            user.setRoles(Set.of(role));
            context.getBean("userDao", UserDao.class).addUser(user);
        }
        try (Connection con = DriverManager.getConnection(DatabaseWizardBindersTest.URL, "prinevik", "prinevik"); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS dbwdl_city");
            st.execute("DROP TABLE IF EXISTS dbwdl_country");
            st.execute("CREATE TABLE dbwdl_country (code VARCHAR(10) PRIMARY KEY, c_title VARCHAR(50))");
            st.execute("CREATE TABLE dbwdl_city (id VARCHAR(10) PRIMARY KEY, c_name VARCHAR(50), c_country VARCHAR(10), c_pop VARCHAR(10), dateCreated DATETIME)");
            st.execute("INSERT INTO dbwdl_country VALUES ('MY','Malaysia'),('SG','Singapore'),('TH','Thailand')");
            // Five cities: KL, PG and IP in MY with populations 1.5, 0.7 and 0.6, SG in SG with
            // 5.6 and BK in TH with 10.5, all kept as text in a VARCHAR column. The creation times
            // put KL and IP on one day, PG a minute before that day starts, BK at the midnight
            // that ends it and SG a month later.
            st.execute("INSERT INTO dbwdl_city VALUES ('KL','Kuala Lumpur','MY','1.5','2024-03-05 09:00'),('PG','Penang','MY','0.7','2024-03-04 23:59'),"
                    + "('IP','Ipoh','MY','0.6','2024-03-05 18:30'),('SG','Singapore','SG','5.6','2024-04-05 10:00'),('BK','Bangkok','TH','10.5','2024-03-06 00:00')");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Only the framework is stopped; the tables stay until the next run's start drops them.
        felix.stop();
    }

    static DatabaseWizardDatalistBinder binder() {
        DatabaseWizardDatalistBinder binder = DatabaseWizardBindersTest.jdbc(new DatabaseWizardDatalistBinder(), "dbwdl_city");
        // Rows are keyed by id, the city code.
        binder.setProperty("primaryKey", "id");
        return binder;
    }

    static HashMap<String, Object> map(String... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Lists each column as name=label, the form the column assertions compare against.
     */
    static List<String> names(DataListColumn[] columns) {
        List<String> names = new ArrayList<>();
        for (DataListColumn c : columns) {
            names.add(c.getName() + "=" + c.getLabel());
        }
        return names;
    }

    @Test
    void listsJoinedRowsWithFunctionColumnFilteredAndCounted() {
        DatabaseWizardDatalistBinder binder = binder();
        // The left join matches dbwdl_country.code to c_country, the function column adds
        // UPPER(c_name) under alias shout, and the IN filter keeps MY and SG from its
        // semicolon-separated value.
        binder.setProperty("joins", new Object[] {map("type", "LEFT JOIN", "tableName", "dbwdl_country", "column", "dbwdl_country.code", "joinColumnId", "c_country")});
        binder.setProperty("functionColumns", new Object[] {map("alias", "shout", "function", "UPPER(c_name)")});
        binder.setProperty("filters", new Object[] {map("join", "AND", "column", "c_country", "operator", "IN", "value", "MY;SG")});

        // Own columns are expected table-qualified with a bare label, joined columns qualified in
        // both name and label, and the function alias with a _FUNC suffix.
        List<String> columns = names(binder.getColumns());
        assertTrue(columns.contains("dbwdl_city.c_name=c_name") && columns.contains("dbwdl_country.c_title=dbwdl_country.c_title")
                && columns.contains("dbwdl_city.shout_FUNC=shout_FUNC"), columns.toString());

        // the list's own filter (a name with an "o") is bound after the designer's IN values
        DataListFilterQueryObject withO = new DataListFilterQueryObject();
        withO.setOperator("AND");
        // getColumnName maps the qualified list column to the expression the query uses, so the
        // list's own filter can refer to it.
        withO.setQuery(binder.getColumnName("dbwdl_city.c_name") + " LIKE ?");
        withO.setValues(new String[] {"%o%"});
        // Sorted by c_name with the flag true; of KL, PG, IP and SG only Ipoh and Singapore
        // contain an "o", so two rows come back with Singapore first, which shows true sorts
        // descending.
        DataListCollection rows = binder.getData(null, binder.getProperties(), new DataListFilterQueryObject[] {withO}, "dbwdl_city.c_name", true, 0, 10);
        assertEquals(2, rows.size());
        Map first = (Map) rows.get(0);
        assertEquals("Singapore", first.get("dbwdl_city.c_name"));
        assertEquals("Singapore", first.get("dbwdl_country.c_title"));
        // The upper-cased Ipoh and the joined country title show the function column and the join
        // in the returned rows.
        assertEquals("IPOH", ((Map) rows.get(1)).get("dbwdl_city.shout_FUNC"));
        // Starting at offset 1 with up to 10 rows skips Singapore and leaves one row; the count
        // with the same filter is 2, and with no list filters only the IN filter applies, giving
        // the four MY and SG cities.
        assertEquals(1, binder.getData(null, binder.getProperties(), new DataListFilterQueryObject[] {withO}, "dbwdl_city.c_name", true, 1, 10).size());
        assertEquals(2, binder.getDataTotalRowCount(null, binder.getProperties(), new DataListFilterQueryObject[] {withO}));
        assertEquals(4, binder.getDataTotalRowCount(null, binder.getProperties(), new DataListFilterQueryObject[0]));
    }

    /** A list from its JSON definition over the wizard binder of dbwdl_city with these binder properties (JSON members after a comma). */
    static DataList list(String properties, String... filters) {
        // The binder properties are spliced into a JSON string, so properties must begin with a
        // comma, and each filter must be a JSON object; the filters are joined into the list's
        // filters array.
        return context.getBean("dataListService", DataListService.class).fromJson("{\"binder\":{\"className\":\"" + DatabaseWizardDatalistBinder.class.getName()
                + "\",\"properties\":{\"jdbcDriver\":\"org.mariadb.jdbc.Driver\",\"jdbcUrl\":\"" + DatabaseWizardBindersTest.URL
                + "\",\"jdbcUser\":\"prinevik\",\"jdbcPassword\":\"prinevik\",\"tableName\":\"dbwdl_city\",\"primaryKey\":\"id\"" + properties + "}},\"filters\":["
                + String.join(",", filters) + "]}");
    }

    @Test
    void groupsWithASumAndHaving() {
        // Rows are grouped by c_country with SUM over c_pop and a having clause of SUM < 6: MY
        // sums 1.5 + 0.7 + 0.6 = 2.8, SG gives 5.6, and TH gives 10.5, which fails the bound.
        DataList list = list(",\"groupBy\":\"c_country\",\"aggregateField\":[{\"column\":\"c_pop\",\"function\":\"_SUM\"}],"
                + "\"having\":[{\"join\":\"AND\",\"column\":\"c_pop\",\"function\":\"_SUM\",\"operator\":\"<\",\"value\":\"6\"}]");
        // The aggregate column is named with a _SUM suffix and labelled with the function in
        // brackets.
        assertTrue(names(list.getBinder().getColumns()).contains("dbwdl_city.c_pop_SUM=c_pop (SUM)"), names(list.getBinder().getColumns()).toString());
        Map<Object, Object> sums = new HashMap<>();
        for (Object row : list.getRows()) {
            // The sum arrives as a String; BigDecimal with stripTrailingZeros and toPlainString
            // lets 2.8 match however many trailing zeros the database returns.
            sums.put(((Map) row).get("dbwdl_city.c_country"), new BigDecimal((String) ((Map) row).get("dbwdl_city.c_pop_SUM")).stripTrailingZeros().toPlainString());
        }
        assertEquals(Map.of("MY", "2.8", "SG", "5.6"), sums); // TH (10.5) is left out as a number, not as text
        // getTotal counts the groups left after the having clause, not the underlying rows.
        assertEquals(2, list.getTotal());
    }

    @Test
    void dateFilterOnDateCreatedKeepsThatDaysRows() {
        // The filter is named by the qualified column, and its request parameter is that name
        // prefixed with fn_.
        DataList list = list("", "{\"name\":\"dbwdl_city.dateCreated\",\"type\":{\"className\":\"" + DateDataListFilterType.class.getName() + "\"}}");
        list.setRequestParamMap(Map.of("fn_dbwdl_city.dateCreated", new String[] {"2024-03-05"}));
        // Only KL and IP fall inside the requested day; PG just before it and BK at its closing
        // midnight are expected to be left out, as is SG a month later.
        assertEquals(List.of("IP", "KL"), list.getRows().stream().map(r -> (String) ((Map) r).get("dbwdl_city.id")).sorted().toList());
    }

    @Test
    void jsonWithoutAutoCaseHandleIsReturnedUnchanged() {
        // The JSON carries the binder's properties, which include no autoCaseHandle entry, and one
        // column; the result is expected to be the same JSON text.
        JSONObject json = new JSONObject().put("binder", new JSONObject().put("properties", new JSONObject(binder().getProperties())))
                .put("columns", new org.json.JSONArray().put(new JSONObject().put("name", "c_name")));
        assertEquals(json.toString(), binder().autoCaseHandleEnabled(json));
    }

    /**
     * Uses the same connection as the tests' binder, with an empty data source value.
     */
    static MockHttpServletResponse service(String user, String action) throws Exception {
        return service(user, action, "", "org.mariadb.jdbc.Driver", DatabaseWizardBindersTest.URL, "prinevik");
    }

    static MockHttpServletResponse service(String user, String action, String datasource, String driver, String url, String login) throws Exception {
        // The current thread user is set on every call and never cleared here, so the last user
        // set stays on this thread.
        context.getBean("workflowUserManager", WorkflowUserManager.class).setCurrentThreadUser(user);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/service");
        request.addParameter("action", action);
        request.addParameter("jdbcDatasource", datasource);
        request.addParameter("jdbcDriver", driver);
        request.addParameter("jdbcUrl", url);
        request.addParameter("jdbcUser", login);
        request.addParameter("jdbcPassword", login);
        request.addParameter("tableName", "dbwdl_city");
        request.addParameter("tables", "dbwdl_country");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A new binder with no properties serves the request, so the connection and tables come
        // only from the request parameters, with tables naming the joined table.
        new DatabaseWizardDatalistBinder().webService(request, response);
        return response;
    }

    @Test
    void tablesAndColumnsAreServedToAdminsOnly() throws Exception {
        // A user with only ROLE_USER is refused with status 401 for both actions.
        assertEquals(401, service("dlu", "getTables").getStatus());
        assertEquals(401, service("dlu", "getColumns").getStatus());

        String tables = service("dla", "getTables").getContentAsString();
        // The table list is expected to contain an option with an empty value as well as
        // dbwdl_city.
        assertTrue(tables.contains("\"value\":\"\"") && tables.contains("\"value\":\"dbwdl_city\""), tables);
        // the "default" data source is the platform database
        assertTrue(service("dla", "getTables", "default", "", "", "").getContentAsString().contains("\"value\":\"dbwdl_city\""));
        String columns = service("dla", "getColumns").getContentAsString();
        // Columns list c_name bare and the joined table's columns qualified, and c_name comes
        // before dbwdl_country.code, so the main table's columns are listed first.
        assertTrue(columns.contains("\"value\":\"c_name\"") && columns.contains("\"value\":\"dbwdl_country.c_title\""), columns);
        assertTrue(columns.indexOf("\"c_name\"") < columns.indexOf("dbwdl_country.code"), columns);

        // getEntity is only checked for being non-null.
        assertNotNull(binder().getEntity());
    }
}
