/*
 * Exercises the database wizard form binders against a live MariaDB table reached through the URL
 * below. The load binder reads one form row or many grid rows by a key column. The options binder
 * reads distinct value and label pairs, optionally grouped for dependent selects. The store binder
 * inserts, updates and deletes rows. Each test configures a binder through the jdbc helper and
 * setProperty, runs it, and checks the table through a second load binder; the city table is
 * rebuilt before every test, and the stop table is rebuilt by each test that uses it, so no test
 * depends on another's writes.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.form.lib.Grid;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.plugin.base.ExtDefaultPlugin;

class DatabaseWizardBindersTest {

    /**
     * The system property overrides the connection URL; the datalist test reuses this constant,
     * and every connection here logs in with the same fixed user and password.
     */
    static final String URL = System.getProperty("wflow.db.url", "jdbc:mariadb://127.0.0.1:3306/prinevik");

    /**
     * Dropping and recreating dbw_city before every test undoes the store test's update of PG. The
     * four rows are KL, PG and JB in MY and SG in SG; only PG is closed, and tags hold
     * semicolon-separated values that the IN filter below is expected to match one by one.
     */
    @BeforeEach
    void table() throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "prinevik", "prinevik"); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS dbw_city");
            st.execute("CREATE TABLE dbw_city (code VARCHAR(10) PRIMARY KEY, name VARCHAR(50), country VARCHAR(10), status VARCHAR(10), tags VARCHAR(50))");
            st.execute("INSERT INTO dbw_city VALUES ('KL','Kuala Lumpur','MY','open','a;b'),('PG','Penang','MY','closed','b'),"
                    + "('SG','Singapore','SG','open','c'),('JB','Johor Bahru','MY','open','b;c')");
        }
    }

    /**
     * Returns the same binder typed as its own class, so callers can go on setting that class's
     * properties; the datalist test reuses it for its binder.
     */
    static <T extends ExtDefaultPlugin> T jdbc(T binder, String table) {
        binder.setProperty("jdbcDriver", "org.mariadb.jdbc.Driver");
        binder.setProperty("jdbcUrl", URL);
        binder.setProperty("jdbcUser", "prinevik");
        binder.setProperty("jdbcPassword", "prinevik");
        binder.setProperty("tableName", table);
        return binder;
    }

    /**
     * One filter entry in the shape the binders read from their filters property, which tests set
     * to an array of these maps.
     */
    static Map<String, Object> filter(String join, String column, String operator, String value) {
        Map<String, Object> f = new HashMap<>();
        f.put("join", join);
        f.put("column", column);
        f.put("operator", operator);
        f.put("value", value);
        return f;
    }

    @Test
    void loadsFormRowByKeyAndGridRowsWithConditionAndFilters() {
        DatabaseWizardLoadBinder load = jdbc(new DatabaseWizardLoadBinder(), "dbw_city");
        load.setProperty("keyColumn", "code");
        // Loaded by code into a HiddenField, the key KL gives exactly one row whose id is the key
        // value, and the set is not marked multi-row.
        FormRowSet form = load.load(new HiddenField(), "KL", null);
        assertEquals(1, form.size());
        assertEquals("KL", form.get(0).getId());
        assertEquals("Kuala Lumpur", form.get(0).getProperty("name"));
        assertTrue(!form.isMultiRow());

        // Now keyed by country with an extra SQL condition and an IN filter on tags: of the three
        // MY rows, PG fails status = 'open', while KL (a;b) and JB (b;c) both hold b, so two rows
        // come back; loading for a Grid marks the set multi-row.
        load.setProperty("keyColumn", "country");
        load.setProperty("extraCondition", "status = 'open'");
        load.setProperty("filters", new Object[] {filter("AND", "tags", "IN", "b")});
        FormRowSet grid = load.load(new Grid(), "MY", null);
        assertTrue(grid.isMultiRow());
        assertEquals(2, grid.size());
        for (FormRow row : grid) {
            assertEquals("MY", row.getProperty("country"));
            assertTrue(row.getProperty("code").equals("KL") || row.getProperty("code").equals("JB"));
        }
        // An empty key is expected to give no rows rather than every row.
        assertEquals(0, load.load(new Grid(), "", null).size());
    }

    @Test
    void loadsDistinctOptionsGroupedForDependentSelects() {
        DatabaseWizardOptionsBinder options = jdbc(new DatabaseWizardOptionsBinder(), "dbw_city");
        options.setProperty("valueColumn", "country");
        options.setProperty("labelColumn", "country");
        options.setProperty("addEmpty", "true");
        options.setProperty("emptyLabel", "--");
        // With country as both value and label and an empty option added, the two distinct
        // countries plus the "--" entry make three rows, with the empty entry first.
        FormRowSet all = options.loadAjaxOptions(null);
        assertEquals(3, all.size());
        assertEquals("--", all.get(0).getProperty("label"));

        // Switching to code and name grouped by country, with useAjax and a status = 'open'
        // filter, makes loadAjaxOptions select by the grouping values passed to it.
        options.setProperty("valueColumn", "code");
        options.setProperty("labelColumn", "name");
        options.setProperty("groupingColumn", "country");
        options.setProperty("useAjax", "true");
        options.setProperty("filters", new Object[] {filter("AND", "status", "=", "open")});
        FormRowSet my = options.loadAjaxOptions(new String[] {"MY"});
        // For MY the open cities KL and JB plus the empty option give three, and the row after the
        // empty one carries grouping MY.
        assertEquals(3, my.size());
        assertEquals("MY", my.get(1).getProperty("grouping"));
        // An empty array leaves only the empty option, and adding SG to MY brings in Singapore for
        // four rows.
        assertEquals(1, options.loadAjaxOptions(new String[0]).size());
        FormRowSet both = options.loadAjaxOptions(new String[] {"MY", "SG"});
        assertEquals(4, both.size());
    }

    @Test
    void laterComparisonFilterWithEmptyValueIsSkippedWithItsJoin() {
        DatabaseWizardOptionsBinder options = jdbc(new DatabaseWizardOptionsBinder(), "dbw_city");
        options.setProperty("valueColumn", "code");
        options.setProperty("labelColumn", "name");
        // The second filter has an empty value; the expected three rows are exactly the open
        // cities KL, SG and JB that the first filter matches, with no empty option because
        // addEmpty is unset.
        options.setProperty("filters", new Object[] {filter("AND", "status", "=", "open"), filter("AND", "name", ">", "")});
        assertEquals(3, options.loadAjaxOptions(null).size());
    }

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    static FormRow row(String... kv) {
        FormRow r = new FormRow();
        for (int i = 0; i < kv.length; i += 2) {
            r.setProperty(kv[i], kv[i + 1]);
        }
        return r;
    }

    @Test
    void storesFormAndGridRowsByKeyThenDeletes() throws Exception {
        // dbw_stop gets a state column defaulting to 'new', so the test can tell a row inserted
        // without state from one that supplies it.
        try (Connection con = DriverManager.getConnection(URL, "prinevik", "prinevik"); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS dbw_stop");
            st.execute("CREATE TABLE dbw_stop (id VARCHAR(40) PRIMARY KEY, city VARCHAR(10), name VARCHAR(50), state VARCHAR(10) DEFAULT 'new')");
        }
        Form form = new Form();
        HiddenField field = new HiddenField();
        Grid grid = new Grid();
        // Both elements hang under one form, and formData's primary key PG is the key the form row
        // is stored under and the value grid rows take into their foreign key column.
        field.setParent(form);
        grid.setParent(form);
        FormData formData = new FormData();
        formData.setPrimaryKeyValue("PG");

        // the form's record: the row id comes from the form's key, an existing row is updated
        DatabaseWizardStoreBinder cities = jdbc(new DatabaseWizardStoreBinder(), "dbw_city");
        FormRowSet rows = new FormRowSet();
        rows.add(row("name", "George Town", "status", "open"));
        // Country MY is not in the submitted row, so finding it unchanged afterwards shows the
        // update leaves unsubmitted columns alone.
        cities.store(field, rows, formData);
        DatabaseWizardLoadBinder loadCity = jdbc(new DatabaseWizardLoadBinder(), "dbw_city");
        loadCity.setProperty("keyColumn", "code");
        FormRow pg = loadCity.load(field, "PG", formData).get(0);
        assertEquals("George Town", pg.getProperty("name"));
        assertEquals("MY", pg.getProperty("country"));

        // grid rows: inserted with a generated id, the parent's key and the column default
        DatabaseWizardStoreBinder stops = jdbc(new DatabaseWizardStoreBinder(), "dbw_stop");
        // keyColumn names city as the column that receives the parent key, and the load binder
        // below reads by the same column.
        stops.setProperty("keyColumn", "city");
        FormRowSet gridRows = new FormRowSet();
        // The first row's empty id is what leads to a generated id; the second supplies its own id
        // and state, so after loading s2 keeps old and the other row has the default new.
        gridRows.add(row("id", "", "name", "Jetty"));
        gridRows.add(row("id", "s2", "name", "Fort", "state", "old"));
        stops.store(grid, gridRows, formData);
        DatabaseWizardLoadBinder loadStops = jdbc(new DatabaseWizardLoadBinder(), "dbw_stop");
        loadStops.setProperty("keyColumn", "city");
        FormRowSet loaded = loadStops.load(grid, "PG", formData);
        assertEquals(2, loaded.size());
        for (FormRow r : loaded) {
            assertEquals(r.getId().equals("s2") ? "old" : "new", r.getProperty("state"));
            assertTrue(r.getId().length() > 0);
        }

        // a stored grid row left out of the next submission is deleted, the other updated
        grid.setLoadBinder(loadStops);
        formData.setLoadBinderData(loadStops, loaded);
        // Picks s2 whichever order the load returned the two rows in.
        FormRow kept = loaded.get(0).getId().equals("s2") ? loaded.get(0) : loaded.get(1);
        kept.setProperty("name", "Fort Cornwallis");
        FormRowSet next = new FormRowSet();
        next.add(kept);
        stops.store(grid, next, formData);
        FormRowSet after = loadStops.load(grid, "PG", formData);
        assertEquals(1, after.size());
        assertEquals("Fort Cornwallis", after.get(0).getProperty("name"));

        // Delete is given the remaining row with all four flags false, and afterwards no row is
        // left under PG.
        stops.delete(grid, after, formData, false, false, false, false);
        assertEquals(0, loadStops.load(grid, "PG", formData).size());
    }

    /** A grid under a form with key PG, storing into a new dbw_stop table of these columns by foreign key column keyColumn. */
    static DatabaseWizardStoreBinder stops(String columns, String keyColumn, Grid grid) throws Exception {
        // Each call drops and recreates dbw_stop with the given column list, so each test below
        // starts from an empty table of its own shape.
        try (Connection con = DriverManager.getConnection(URL, "prinevik", "prinevik"); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS dbw_stop");
            st.execute("CREATE TABLE dbw_stop (" + columns + ")");
        }
        // The grid gets a fresh parent form; the key value itself comes from the FormData passed
        // to store.
        grid.setParent(new Form());
        DatabaseWizardStoreBinder stops = jdbc(new DatabaseWizardStoreBinder(), "dbw_stop");
        stops.setProperty("keyColumn", keyColumn);
        return stops;
    }

    /**
     * Store calls take PG from this primary key as the foreign key value of each grid row.
     */
    static FormData pg() {
        FormData formData = new FormData();
        formData.setPrimaryKeyValue("PG");
        return formData;
    }

    static FormRowSet rows(FormRow row) {
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        return rows;
    }

    /** The load binder of dbw_stop's rows by their city. */
    static DatabaseWizardLoadBinder stopsLoad() {
        DatabaseWizardLoadBinder load = jdbc(new DatabaseWizardLoadBinder(), "dbw_stop");
        load.setProperty("keyColumn", "city");
        return load;
    }

    /**
     * Loads with null FormData, reading every dbw_stop row whose city is PG.
     */
    static FormRowSet stopsOfPG() {
        return stopsLoad().load(new Grid(), "PG", null);
    }

    @Test
    void insertsGivenValueOfKeyColumnWithDefault() throws Exception {
        Grid grid = new Grid();
        // id has a column default of 'none', yet the given id s1 is expected to be the one
        // inserted.
        stops("id VARCHAR(40) DEFAULT 'none' PRIMARY KEY, city VARCHAR(10), name VARCHAR(50)", "city", grid).store(grid, rows(row("id", "s1", "name", "Jetty")), pg());
        assertEquals("s1", stopsOfPG().get(0).getId());
    }

    @Test
    void gridRowTakesParentKeyIntoForeignKeyColumnWithDefault() throws Exception {
        Grid grid = new Grid();
        // city has a default of 'none'; finding the row under PG shows the parent key was written
        // instead of the default.
        stops("id VARCHAR(40) PRIMARY KEY, city VARCHAR(10) DEFAULT 'none', name VARCHAR(50)", "city", grid).store(grid, rows(row("id", "s1", "name", "Jetty")), pg());
        assertEquals(1, stopsOfPG().size());
    }

    @Test
    void gridRowTakesParentKeyIntoForeignKeyColumnNamedInOtherCase() throws Exception {
        Grid grid = new Grid();
        // keyColumn is given as CITY while the column is city, and the row is still found under
        // PG.
        stops("id VARCHAR(40) PRIMARY KEY, city VARCHAR(10), name VARCHAR(50)", "CITY", grid).store(grid, rows(row("id", "s1", "name", "Jetty")), pg());
        assertEquals(1, stopsOfPG().size());
    }

    @Test
    void failedStoreIsReported() throws Exception {
        Grid grid = new Grid();
        // name holds at most five characters and the submitted "Jetty Pier" has ten; the test
        // expects the failure to surface from store as a RuntimeException.
        DatabaseWizardStoreBinder stops = stops("id VARCHAR(40) PRIMARY KEY, city VARCHAR(10), name VARCHAR(5)", "city", grid);
        assertThrows(RuntimeException.class, () -> stops.store(grid, rows(row("id", "s1", "name", "Jetty Pier")), pg()));
    }

    @Test
    void editedGridRowIsUpdatedNotDeletedAndInsertedAgain() throws Exception {
        Grid grid = new Grid();
        DatabaseWizardStoreBinder stops = stops("id VARCHAR(40) PRIMARY KEY, city VARCHAR(10), name VARCHAR(50), state VARCHAR(10) DEFAULT 'new'", "city", grid);
        FormData formData = pg();
        // The first store writes state old explicitly, and the load that follows records the
        // stored rows in formData for the second store.
        stops.store(grid, rows(row("id", "s1", "name", "Jetty", "state", "old")), formData);
        DatabaseWizardLoadBinder load = stopsLoad();
        grid.setLoadBinder(load);
        formData.setLoadBinderData(load, load.load(grid, "PG", formData));

        // the grid posts its own columns only
        stops.store(grid, rows(row("id", "s1", "name", "Jetty Pier")), formData);
        // state is still old after a submission without it; a delete followed by a fresh insert
        // would have left the default new.
        FormRow stored = load.load(grid, "PG", formData).get(0);
        assertEquals("Jetty Pier", stored.getProperty("name"));
        assertEquals("old", stored.getProperty("state"));
    }
}
