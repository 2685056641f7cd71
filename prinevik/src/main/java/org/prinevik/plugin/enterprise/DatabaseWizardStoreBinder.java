/*
 * Writes form rows into a database table named by the plugin properties, through a JDBC data
 * source built from those properties. For each row, store picks the primary key columns to match
 * on, builds SELECT, UPDATE and INSERT text, and checks whether the row exists. It then runs
 * either the update or the insert through executeUpdate. Key and column metadata are loaded by
 * retrieveMeta into the keys and columns maps, which store, internalDelete and getKeyValues all
 * read, so retrieveMeta must run before any of them uses those maps. For grids, rows that were
 * loaded earlier but are missing from the submission are deleted first through internalDelete, and
 * getFieldID maps column names back to the casing the row itself uses.
 */
package org.prinevik.plugin.enterprise;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JdbcUtil;
import org.prinevik.apps.form.lib.Grid;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormDeleteBinder;
import org.prinevik.apps.form.model.FormERDEntityRetriever;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.model.FormStoreElementBinder;
import org.prinevik.apps.form.model.FormStoreMultiRowElementBinder;
import org.prinevik.apps.form.model.GridInnerDataRetriever;
import org.prinevik.apps.form.service.FormERD;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;

/**
 * Acts as store binder, delete binder and ERD entity source for one configured table; the metadata
 * maps it holds live as long as the instance.
 */
public class DatabaseWizardStoreBinder extends FormBinder implements FormStoreBinder, FormStoreElementBinder, FormDeleteBinder, FormStoreMultiRowElementBinder, FormERDEntityRetriever {

    /**
     * Stays null until retrieveMeta succeeds, and is set back to null when the metadata lookup
     * fails.
     */
    protected Map<String, Boolean> keys = null;
    /**
     * Only keys is tested for null, so this map is rebuilt whenever keys is.
     */
    protected Map<String, Boolean> columns = null;
    
    @Override
    public String getName() {
        return "DatabaseWizardStoreBinder";
    }

    @Override
    public String getVersion() {
        return "8.0.0";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "Database Wizard";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPropertyOptions() {
        // The property editor definition is read from a JSON resource bundled with the plugin.
        return AppUtil.readPluginResource(getClassName(), "/properties/form/databaseWizardStoreBinder.json", null, true, null);
    }

  /**
   * Returns the same rows it was given; a non-grid row without an id has the root form's primary
   * key set as its id along the way.
   */
  @Override
    public FormRowSet store(Element element, FormRowSet rows, FormData formData) {
        Form parentForm = FormUtil.findRootForm(element);
        // For a single form row this value becomes the row id; for grid rows it becomes the value
        // of the foreign key column.
        String primaryKeyValue = parentForm.getPrimaryKeyValue(formData);

        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
         // Names the grid's foreign key column, which always gets primaryKeyValue rather than the
         // row's own value.
         String keyColumn = getPropertyString("keyColumn");
        String sql = "";

        try {
            //retrieve datasource
            ds = createDataSource();
            // The connection is opened once for all rows and is closed in the finally block.
            con = ds.getConnection();
            // When this is true, table and key names go through autoCaseHandle, and row property
            // names are looked up case-insensitively through getFieldID.
            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(ds, getPropertyString("autoCaseHandle"));

            String tableName = DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"),isOracleDB);

            //get all key & column definitions
            retrieveMeta(con, tableName);

            //for Grid, delete rows that no longer exists
            boolean isGrid = element instanceof Grid || element instanceof GridInnerDataRetriever;
            // Grid rows that were loaded but whose keys are missing from the submitted rows are
            // deleted first, using the grid's own delete settings.
            if (isGrid) {
                // The rows the load binder supplied for this grid, used as the baseline for
                // detecting removed rows.
                FormRowSet originalRowSet = formData.getLoadBinderData(element);
                FormRowSet deleteRows = new FormRowSet();
                if (originalRowSet != null && !originalRowSet.isEmpty()) {

                    // Each submitted row is reduced to a key string, e.g. "a;" and "c;"; a loaded
                    // row whose string, say "b;", is not among them is queued for deletion.
                    List<String> keyValues = new ArrayList<String>();
                    for (FormRow r : rows) {
                        keyValues.add(getKeyValues(r));
                    }
                    for (FormRow r : originalRowSet) {
                       if (! keyValues.contains(getKeyValues(r)))
                           deleteRows.add(r);
                    }
                    if (!deleteRows.isEmpty()) {
                        // Each delete flag comes from the grid element's own properties and is on
                        // only when the text equals "true", ignoring case.
                        internalDelete(element, deleteRows, formData, "true".equalsIgnoreCase(element.getPropertyString("deleteGridData")), "true".equalsIgnoreCase(element.getPropertyString("deleteSubformData")), "true".equalsIgnoreCase(element.getPropertyString("abortRelatedRunningProcesses")), "true".equalsIgnoreCase(element.getPropertyString("deleteFiles")));
                    }
                }
            }

            //iterate through all the rows
            if (rows != null && !rows.isEmpty()) {
                for (FormRow row : rows) {
                    // Grid rows keep their own ids; only a single form row falls back to the root
                    // form's key.
                    if (!isGrid && row.getId() == null) {
                        row.setId(primaryKeyValue);
                    }

                    // All SQL fragments are rebuilt for every row, because which columns appear
                    // depends on the keys that row holds.
                    String checkSql = "", updateSql = "", insertSql = "", insertSqlValues = "";
                    String where = "";
                    // Insertion order matters: the WHERE placeholders follow this order, and the
                    // key values are added later in the same order.
                    Set<String> validKeys = new LinkedHashSet<String>();

                    //construct sql for checking if row exists
                    for (String k : keys.keySet()) {
                        k = DatabaseWizardOptionsBinder.autoCaseHandle(k, isOracleDB);
                        // A key is matched when the row holds it, when it is named id, or when it
                        // is the table's only key. Example: a single key "code" that is absent
                        // from the row is still used, and its value later comes from row.getId().
                        if (row.containsKey(k) || k.equalsIgnoreCase("id") || (keys.size() == 1 && !k.equalsIgnoreCase("id"))) {
                            if (!checkSql.isEmpty()) {
                                where += " AND ";
                            } else {
                                // The first matching key starts the SELECT; later keys only add
                                // AND conditions.
                                checkSql = "SELECT " + k + " FROM " + tableName + " WHERE ";
                            }
                            where += k + " = ? ";
                            validKeys.add(k);
                        }
                    }

                    // If no key qualifies, checkSql stays empty, but isUpdate can then only be
                    // settled by the existence query below.
                    checkSql += where;

                    //construct sql for insert & update
                   Set<String> existColumns = new LinkedHashSet<String>();
                    for (String c : columns.keySet()) {
                        String fieldId = null;
                        // Columns of app_fd_ tables carry a c_ prefix that form fields lack, e.g.
                        // c_name is matched to the field name.
                        if (tableName.toLowerCase().startsWith("app_fd_") && c.toLowerCase().startsWith("c_")) {
                            fieldId = c.substring(2);
                        }

                        // A column is written only when the row supplies it (checked in lowercase,
                        // with or without the prefix) or when it is the grid's foreign key column.
                        if (row.containsKey(c.toLowerCase()) || (fieldId != null && row.containsKey(fieldId.toLowerCase())) || (isGrid && c.equalsIgnoreCase(keyColumn))) {
                            c = DatabaseWizardOptionsBinder.autoCaseHandle(c, isOracleDB);
                            // Key columns stay out of the SET list because they are already in the
                            // WHERE clause.
                            if (! validKeys.contains(c)) {
                                if (!updateSql.isEmpty()) {
                                    updateSql += ", ";
                                }
                                updateSql += c + " = ? ";
                            }
                            
                            String value = row.getProperty(c);
                            if (value == null && fieldId != null) {
                                value = row.getProperty(fieldId);
                            }
                            
                            //value is null, use default value if available, unless it is the grid's foreign key!
                            if (!(isGrid && c.equalsIgnoreCase(keyColumn)) && ((validKeys.contains(c) && keys.get(c)) ||
                                (columns.get(c) && (value == null || value.isEmpty()))) ) {
                                // do nothing when its an auto-increment key or value is null and there is default value
                            } else {
                                // Reached only for columns that go into the INSERT list;
                                // auto-increment keys and columns with a default but an empty
                                // value were left out so the database fills them.
                                if (!insertSql.isEmpty()) {
                                    insertSql += ", ";
                                    insertSqlValues += ", ";
                                }
                                // Column names are wrapped in backticks here, while the UPDATE and
                                // SELECT text leaves them unquoted.
                                insertSql += "`" + c + "` ";
                                insertSqlValues += "? ";
                            }
                            // Every matched column is recorded in order; the value loop below
                            // walks this set and must apply the same skip rules so that values
                            // line up with placeholders.
                            existColumns.add(c);
                        }
                    }
                    
                    // UPDATE and SELECT share the same WHERE text, so key values bind identically
                    // in both.
                    updateSql = "UPDATE " + tableName + " SET " + updateSql + " WHERE " + where;
                    insertSql = "INSERT INTO " + tableName + "(" + insertSql + ") VALUES ( " + insertSqlValues + " )";

                    //construct values for checking of existence
                    Boolean isUpdate = null;
                    // The isUpdate variable declared just above stays null while undecided,
                    // becomes false as soon as any key value is missing, and true only if the
                    // SELECT finds a row.
                    Collection<String> sqlValues = new ArrayList<String>();
                    for (String k : validKeys) {
                        if (isOracleDB) {
                            // Oracle-cased key names are mapped back to the row's own property
                            // name before the lookup.
                            k = getFieldID(row, k);
                        }
                        String value = row.getProperty(k);
                        if (value ==  null && tableName.toLowerCase().startsWith("app_fd_") && k.toLowerCase().startsWith("c_")) {
                            value = row.getProperty(k.substring(2));
                        }
                        // With a single non-id key, the row id stands in for that key's value.
                        if (value == null && keys.size() == 1 && !k.equalsIgnoreCase("id")) {
                            value = row.getId();
                        }
                        // A row with an empty key value cannot match an existing record, so it is
                        // inserted without querying.
                        if (value == null || value.isEmpty()) {
                            isUpdate = false;
                            break;
                        }
                        sqlValues.add(value);
                    }

                    //if not determined, check if record exists
                    if (isUpdate == null) {
                        isUpdate = false;
                        // The statement and result set are closed right after this query because
                        // both variables are reused for the next row.
                        pstmt = DatabaseWizardOptionsBinder.preparedStatement(con, checkSql, sqlValues);
                        rs = pstmt.executeQuery();
                        if (rs.next()) {
                            isUpdate = true;
                        }
                        rs.close();
                        pstmt.close();
                    }

                    // Values are collected again for the chosen statement: the SET or INSERT
                    // values in existColumns order, then, for an update, the key values.
                    sqlValues = new ArrayList<String>();
                    String query = insertSql;
                    if (isUpdate) {
                        query = updateSql;
                    }
                    for (String c : existColumns) {
                        // During an update, key columns are skipped here because their values are
                        // bound in the WHERE part.
                        if (! isUpdate || (isUpdate && !validKeys.contains(c))) {
                            String value;
                            // On Oracle the c_ prefix is stripped regardless of table name before
                            // the row lookup.
                            if (isOracleDB) {
                                String cid = c;
                                if (cid.toLowerCase().startsWith("c_")) {
                                    cid = cid.substring(2);
                                }
                                cid = getFieldID(row, cid);
                                value = row.getProperty(cid);
                            } else {
                                value = row.getProperty(c);
                                if (value == null && tableName.toLowerCase().startsWith("app_fd_") && c.toLowerCase().startsWith("c_")) {
                                    value = row.getProperty(c.substring(2));
                                }
                            }

                            // The grid's foreign key column always links the row to the parent
                            // record, whatever value the row holds. The following condition
                            // mirrors the INSERT column filter, so a skipped column contributes no
                            // value.
                            if (isGrid && c.equalsIgnoreCase(keyColumn)) {
                                sqlValues.add(primaryKeyValue);
                            } else if ((isUpdate || !validKeys.contains(c) || !keys.get(c)) &&
                                (isUpdate || !columns.get(c) || (value != null && !value.isEmpty()))) {
                                //value is null, use default value if available, unless it is primary key / for update (i.e. not !isUpdate)!

                                if (c.equalsIgnoreCase("id") && (value == null || value.isEmpty())) {
                                    // An id column without a value receives a newly generated
                                    // UUID.
                                    sqlValues.add(UuidGenerator.getInstance().getUuid());
                                } else {
                                    sqlValues.add(value);
                                }
                            }
                        }
                    }

                    // WHERE values come last, matching the UPDATE text "SET ... WHERE ...".
                    if (isUpdate) {
                        for (String k : validKeys) {
                            if (isOracleDB) {
                               k = getFieldID(row, k);
                            }
                            String value = row.getProperty(k);
                            if (value ==  null && tableName.toLowerCase().startsWith("app_fd_") && k.toLowerCase().startsWith("c_")) {
                                value = row.getProperty(k.substring(2));
                            }
                            if (value == null && keys.size() == 1 && !k.equalsIgnoreCase("id")) {
                                value = row.getId();
                            }
                            sqlValues.add(value);
                        }
                    }

                    //save to table
                    executeUpdate(con, query, sqlValues);
                }
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so the caller reports them. Any rows stored
            // before the failure stay stored.
            LogUtil.error(getClassName(), e, sql);
            // The original exception is wrapped so callers get an unchecked error.
            throw new RuntimeException(e);
        } finally {
            try {
                // Resources are closed in reverse order of use; a close failure is logged and not
                // rethrown.
                if(rs != null) rs.close();
                if(pstmt != null) pstmt.close();
                if(con != null) con.close();
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
            }
        }

        // The returned set is the input set, possibly with ids filled in.
        return rows;
    }

    /**
     * Public entry point; all work happens in internalDelete, which store also calls for removed
     * grid rows.
     */
    public void delete(Element element, FormRowSet rows, FormData formData, boolean deleteGrid, boolean deleteSubform, boolean abortProcess, boolean deleteFiles) {
        internalDelete(element, rows, formData,deleteGrid,deleteSubform,abortProcess,deleteFiles);
    }


    /**
     * The four boolean flags are accepted but not read in this method.
     */
    protected void internalDelete(Element element, FormRowSet rows, FormData formData, boolean deleteGrid, boolean deleteSubform, boolean abortProcess, boolean deleteFiles) {

        // Nothing to delete means no connection is opened.
        if (rows == null || rows.isEmpty()) {
            return;
        }


        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = "";

        try {
            //retrieve datasource
            ds = createDataSource();
            con = ds.getConnection();
            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(ds, getPropertyString("autoCaseHandle"));
            String tableName = DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"),isOracleDB);

            //get all key & column definitions
            retrieveMeta(con, tableName);

            //construct sql for delete
            FormRow firstRow = rows.get(0);
            // The key columns are taken from the first row only, so every row is expected to carry
            // the same key properties.
            Set<String> deleteKeys = new HashSet<String>();
            for (String k : keys.keySet()) {
                if (isOracleDB) {
                    k = getFieldID(firstRow, k);
                }
                // Only keys present in that row form the WHERE clause; if none are present, sql
                // stays empty and nothing is deleted.
                if (firstRow.containsKey(k)) {
                    if (!sql.isEmpty()) {
                        sql += " AND ";
                    }
                    sql += k + " = ? ";
                    deleteKeys.add(k);
                }
            }

            if (! sql.isEmpty()) {
                sql = "DELETE FROM " + tableName + " WHERE " + sql;

                for (FormRow r : rows) {
                    //construct values
                    Collection<String> sqlValues = new ArrayList<String>();
                    for (String k : deleteKeys) {
                        // A key missing from a later row binds as null.
                        sqlValues.add(r.getProperty(k));
                    }

                    //delete from table
                    executeUpdate(con, sql, sqlValues);
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, sql);
            throw new RuntimeException(e);
        } finally {
            // Close failures are ignored here, unlike in store, where they are logged.
            try{ if (rs != null) rs.close(); } catch (Exception e) { }
            try{ if (pstmt != null) pstmt.close(); } catch (Exception e) { }
            try{ if (con != null) con.close(); } catch (Exception e) { }
        }

    }

    /**
     * try-with-resources closes the statement even when the update throws, and the SQLException
     * propagates to the caller.
     */
    protected void executeUpdate(Connection con, String sql, Collection<String> sqlValues) throws SQLException {
        try (PreparedStatement pstmt = DatabaseWizardOptionsBinder.preparedStatement(con, sql, sqlValues);) {
            pstmt.executeUpdate();
        }
    }

     /**
      * Built from this binder's full property map each time it is called; subclasses can override
      * it to supply another source.
      */
     protected DataSource createDataSource() throws Exception {
        //retrieve datasource
        return JdbcUtil.createDataSource(getProperties());
    }

    /**
     * Loads metadata only once per instance, or again after a failed lookup. After that, keys and
     * columns are reused for every call, even if a different table name is passed. keys maps each
     * primary key column to whether it auto-increments; columns maps every column to whether it
     * has a default value.
     */
    protected void retrieveMeta(Connection con, String tableName) {
        if (keys == null) {
            keys = new HashMap<String, Boolean>();
            columns = new HashMap<String, Boolean>();
            ResultSet rs = null;

            try {
                // The metadata lookups are limited to the connection's current schema.
                String schema = con.getSchema();

                rs = con.getMetaData().getPrimaryKeys(null, schema, tableName);
                while (rs.next()) {
                    keys.put(rs.getString("COLUMN_NAME"), false);
                }

                rs.close();
                rs = con.getMetaData().getColumns(null, schema, tableName, null);

                while (rs.next()) {
                    String c = rs.getString("COLUMN_NAME");
                    // A column counts as defaulted only when COLUMN_DEF is present and is not the
                    // literal text null.
                    columns.put(c, (rs.getString("COLUMN_DEF") != null && !rs.getString("COLUMN_DEF").equalsIgnoreCase("null")));
                    // The auto-increment flag is recorded only for columns already found as
                    // primary keys.
                    if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")) && keys.containsKey(c)) {
                        keys.put(c, true);
                    }
                }
            } catch (SQLException e) {
                LogUtil.error(getClassName(), e, tableName);
                // Resetting keys makes the next call try the lookup again.
                keys = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
    }
    
    @Override
    public String getEntityTable() {
        // The raw property is returned, without the Oracle case handling that store applies.
        return getPropertyString("tableName");
    }
    
    @Override
    public String getForeignKey() {
        // The same keyColumn property that store treats as the grid's foreign key.
        return getPropertyString("keyColumn");
    }
    
    @Override
    public FormERD.Entity getEntity() {
        // Entity building is shared with the load binder, which is passed this binder.
        return DatabaseWizardLoadBinder.getEntity(this);
    }
    
    /**
     * The row's values of the table's keys, e.g. "s2;" for key id, to match a submitted grid row
     * with the loaded one.
     */
    protected String getKeyValues(FormRow row) {
        // A missing value appears as "null;"; both rows being compared are walked in the same keys
        // order, so their strings line up.
        String values = "";
        for (String k : keys.keySet()) {
            values += row.getProperty(getFieldID(row, k)) + ";";
        }
        return values;
    }

    /**
     * Returns the first row property whose name equals id ignoring case, in the row's own casing,
     * e.g. "NAME" becomes "name"; if there is no match, id is returned unchanged.
     */
    public String getFieldID(FormRow row, String id){
        for (Object fieldId : row.keySet()) {
            if (fieldId.toString().equalsIgnoreCase(id)) {
                id = fieldId.toString();
                break;
            }
        }
        return id;
    }
}
