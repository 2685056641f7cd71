/*
 * Loads form data from a database table reached through a datasource built from the plugin
 * properties. load builds a "SELECT *" query matched on the key column, adds the optional extra
 * condition and filters, and binds values through DatabaseWizardOptionsBinder helpers. It then
 * copies each result column into a FormRow, marking the set multi-row for grid elements. When
 * Oracle case handling applies, collectFieldIds gathers the form's element ids first, so
 * getFieldId can give upper-case column labels the case of the matching field ids. getEntity reads
 * JDBC metadata for indexes, primary key and columns to describe the table as an ERD entity.
 */
package org.prinevik.plugin.enterprise;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JdbcUtil;
import org.prinevik.apps.form.lib.Grid;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormERDEntityRetriever;
import org.prinevik.apps.form.model.FormLoadBinder;
import org.prinevik.apps.form.model.FormLoadElementBinder;
import org.prinevik.apps.form.model.FormLoadMultiRowElementBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.GridInnerDataRetriever;
import org.prinevik.apps.form.service.FormERD;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public class DatabaseWizardLoadBinder extends FormBinder implements FormLoadBinder, FormLoadElementBinder, FormLoadMultiRowElementBinder, FormERDEntityRetriever {

    public String getName() {
        return "DatabaseWizardLoadBinder";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getLabel() {
        return "Database Wizard";
    }

    public String getDescription() {
        return "";
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/form/databaseWizardLoadBinder.json", null, true, null);
    }

    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();

        // No key means no record to look up, so an empty row set is returned without opening a
        // connection.
        if (primaryKey == null || primaryKey.isEmpty()) {
            return rows;
        }

        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = "";
        Collection<String> sqlValues = new ArrayList<String>();

        try {
            //get connected database
            ds = createDataSource();
            con = ds.getConnection();
            // The flag drives both the case conversion of table, key and filter column names and
            // the mapping of result labels back to field ids.
            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(ds, getPropertyString("autoCaseHandle"));
            List<String> fieldIdList = new ArrayList<String>();
            if (isOracleDB) {
                collectFieldIds(element, fieldIdList);
            }
            String tableName = DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("tableName"), isOracleDB);
            // The query always starts with the key match, so later clauses are joined with AND.
            // sqlValues holds the primary key first, matching the first placeholder.
            String where = " " + DatabaseWizardOptionsBinder.getPrefixColumnName(tableName, DatabaseWizardOptionsBinder.autoCaseHandle(getPropertyString("keyColumn"), isOracleDB)) + " = ? ";
            sqlValues.add(primaryKey);
            sql = "SELECT * FROM " + tableName;
            
            //check extra condition
            if (!getPropertyString("extraCondition").isEmpty()) {
                if (!where.isEmpty()) {
                    where += " AND ";
                }
                where += getPropertyString("extraCondition");                
            }
            
            //check filter
            Object[] filters = (Object[])getProperty("filters");
            if (filters != null && filters.length > 0) {
                //auto change case for oracle
                if (isOracleDB) {
                    for (Object f : filters) {
                        Map filterMap = (Map) f;
                        String field = filterMap.get("column").toString();
                        // Filter maps are rewritten in place so their column names follow the same
                        // case handling as the table name.
                        filterMap.put("column", DatabaseWizardOptionsBinder.autoCaseHandle(field, isOracleDB));
                    }
                }
                // getFilter appends its bound values to sqlValues after the primary key, keeping
                // them in the order of their placeholders.
                String filter = DatabaseWizardOptionsBinder.getFilter(tableName, filters, sqlValues);
                if(!filter.isEmpty()){
                    if (!where.isEmpty()) {
                        where += " AND ";
                    }
                    where += "(" + filter +")";
                }
            }
            
            //add where section
            if(!where.isEmpty()){
                sql += " WHERE " + where; 
            }
            
            pstmt = DatabaseWizardOptionsBinder.preparedStatement(con, sql, sqlValues);
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnsNumber = rsmd.getColumnCount();
            while (rs.next()) {
                FormRow row = new FormRow();
                for (int i = 1; i <= columnsNumber; i++) {
                    String name = rsmd.getColumnLabel(i);
                    Object objectValue = rs.getObject(name);
                    // Only dateCreated and dateModified keep their Timestamp value. Every other
                    // column is read as a string, with null stored as "".
                    if (objectValue != null && objectValue.getClass().isAssignableFrom(Timestamp.class) && ("dateCreated".equalsIgnoreCase(name) || "dateModified".equalsIgnoreCase(name))) {
                        row.put(name, rs.getTimestamp(name));
                    } else {
                        String value = rs.getString(name);
                        
                        if (isOracleDB) {
                            name = getFieldId(name, fieldIdList);
                        }
                        
                        // The key column becomes the row id instead of an ordinary property,
                        // except for grid elements, where only an "id" column does. The comparison
                        // uses the name after Oracle mapping.
                        if (!"id".equalsIgnoreCase(name) && (element instanceof Grid
                                || (element instanceof GridInnerDataRetriever) || !getPropertyString("keyColumn").equalsIgnoreCase(name))) {
                            row.setProperty(name, (value != null ? value : ""));
                            // For form tables the prefixed column is also stored without its
                            // prefix, e.g. "c_title" is stored as both "c_title" and "title".
                            if (tableName.toLowerCase().startsWith("app_fd_")) {
                                if (name.startsWith("c_")) {
                                    row.setProperty(name.replaceFirst("c_", ""), (value != null ? value : ""));
                                } else if (name.startsWith("C_")) {
                                    row.setProperty(name.replaceFirst("C_", ""), (value != null ? value : ""));
                                }
                            }
                        } else {
                            row.setId(value);
                            // A key column that is not named "id" is kept as a property as well as
                            // the id.
                            if (!name.equalsIgnoreCase("id")) {
                                row.setProperty(name, (value != null ? value : ""));
                            }
                        }
                    }
                }
                rows.add(row);
            }
        } catch (Exception e) {
            // Errors are logged with the SQL, and whatever rows were read before the failure are
            // still returned.
            LogUtil.error(getClassName(), e, sql);
        } finally {
            try {
                if ( rs != null ) {
                    rs.close();
                }
                if ( pstmt != null ) {
                    pstmt.close();
                }
                if ( con != null ) {
                    con.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
            }
        }
        if(element instanceof Grid || element instanceof GridInnerDataRetriever ){
            rows.setMultiRow(true);
        }
        return rows;
    }

    protected DataSource createDataSource() throws Exception {
        return createDataSource(this);
    }

    /**
     * Static so other plugins with the same datasource properties can open the same kind of
     * connection.
     */
    public static DataSource createDataSource(ExtDefaultPlugin binder ) throws Exception {
        return JdbcUtil.createDataSource(binder.getProperties());
    }

    /**
     * Builds the entity from connection metadata in the connection's current schema. Tables not
     * prefixed "app_fd_" are marked external. If the connection or metadata call fails, the error
     * is logged and the partly built entity, or null if none was created, is returned.
     */
    public static FormERD.Entity getEntity(ExtDefaultPlugin binder) {
        String tableName = "";
        FormERD.Entity entity = null;
        Set<String> indexes = new HashSet<String>();
        DataSource ds = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            // create data source
            ds = createDataSource(binder);

            // get connection
            con = ds.getConnection();
            String schema = con.getSchema();
            
            //check oracle case handling
            boolean isOracleDB = DatabaseWizardOptionsBinder.checkIsOracleDB(ds, binder.getPropertyString("autoCaseHandle"));
            tableName = DatabaseWizardOptionsBinder.autoCaseHandle(binder.getPropertyString("tableName"), isOracleDB);
            entity = new FormERD.Entity(tableName);
            if(!tableName.toLowerCase().startsWith("app_fd_")){
                entity.setExternal(Boolean.TRUE);
            }

            // get table indexes
            rs = con.getMetaData().getIndexInfo(null, schema, tableName, false, true);
            while (rs.next()) {
                indexes.add(rs.getString("COLUMN_NAME"));
            }
            entity.addIndexes(indexes);

            // get table primary key
            rs.close();
            rs = con.getMetaData().getPrimaryKeys(null, schema, tableName);
            // Only the first primary-key row is read, so for a composite key just one column is
            // recorded.
            if (rs.next()) {
                entity.setPrimaryKey(rs.getString("COLUMN_NAME"));
            }
            
            // get table fields
            rs.close();
            rs = con.getMetaData().getColumns(null, schema, tableName, null);
            while (rs.next()) {
                String c = rs.getString("COLUMN_NAME");
                // Fields are added by name only, with empty label and type.
                entity.addField(c, new FormERD.Field(c, "", ""));
            }
        } catch (Exception e) {
            LogUtil.error(FormERD.class.getName(), e, tableName);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if( con != null ) {
                try{
                    con.close();
                } catch (Exception e) {
                }
            }
            if( con != null ) {
                try{
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return entity;
    }

    /**
     * Returns the property as entered, without the Oracle case handling applied in load and
     * getEntity.
     */
    public String getEntityTable() {
        return getPropertyString("tableName");
    }

    public String getForeignKey() {
        return getPropertyString("keyColumn");
    }

    public FormERD.Entity getEntity() {
        return getEntity(this);
    }
    
    /**
     * Walks the element tree depth-first, collecting every non-empty "id" property so Oracle
     * column labels can be matched back to field ids.
     */
    public void collectFieldIds(Element element, List<String> fieldIdList) {
        if (element == null) {
            return;
        }
        String fieldId = element.getPropertyString("id");
        if (fieldId != null && !fieldId.isEmpty()) {
            fieldIdList.add(fieldId);
        }
        Collection<Element> children = element.getChildren();
        if (children != null) {
            for (Element child : children) {
                collectFieldIds(child, fieldIdList);
            }
        }
    }
    
    /**
     * Strips a leading "c_" in any case, then returns the field id that matches ignoring case,
     * with the last match winning. With no match the lowercased name is returned. E.g.
     * "C_FIRSTNAME" with "firstName" collected gives "firstName", while "C_AGE" with no match
     * gives "age".
     */
    public String getFieldId(String name, List<String> fieldIdList) {
        String newName = "";
        if (name.toLowerCase().startsWith("c_")) {
            name = name.substring(2);
        }
        for (String fieldId : fieldIdList) {
            if (fieldId != null && fieldId.equalsIgnoreCase(name)) {
                newName = fieldId;
            }
        }
        if (newName.isEmpty()) {
            name = name.toLowerCase();
        } else {
            name = newName;
        }
        return name;
    }
}
