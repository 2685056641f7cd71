// Stand-in for the platform core's form data DAO: form rows in the platform database (MariaDB),
// table app_fd_<table>, a column c_<field> for each field.
package org.prinevik.apps.form.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class FormDataDao {

    public static final String FORM_PREFIX_TABLE_NAME = "app_fd_";
    public static final String FORM_PREFIX_COLUMN = "c_";

    private final JdbcTemplate jdbc;

    public FormDataDao(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    /** A table or column name, kept to the characters a form or field id may hold. */
    static String identifier(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid name " + name);
        }
        return name;
    }

    private void addColumn(String table, String column) {
        jdbc.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " LONGTEXT");
    }

    private void createTable(String table) {
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + table
                + " (id VARCHAR(255) NOT NULL PRIMARY KEY, dateCreated DATETIME, dateModified DATETIME)");
    }

    /** Inserts the rows, or updates the ones whose id is stored already, adding missing columns. */
    public void saveOrUpdate(String formDefId, String tableName, FormRowSet rowSet) {
        String table = FORM_PREFIX_TABLE_NAME + identifier(tableName);
        createTable(table);
        Set<String> fields = new LinkedHashSet<String>();
        for (FormRow row : rowSet) {
            for (String field : row.stringPropertyNames()) {
                if (!FormRow.FORM_ROW_ID.equals(field)) {
                    fields.add(identifier(field));
                }
            }
        }
        for (String field : fields) {
            addColumn(table, FORM_PREFIX_COLUMN + field);
        }
        for (FormRow row : rowSet) {
            StringBuilder columns = new StringBuilder("id, dateCreated, dateModified");
            StringBuilder marks = new StringBuilder("?, ?, ?");
            StringBuilder updates = new StringBuilder("dateModified = VALUES(dateModified)");
            Date now = new Date();
            List<Object> values = new ArrayList<Object>();
            values.add(row.getId());
            values.add(new Timestamp((row.getDateCreated() != null ? row.getDateCreated() : now).getTime()));
            values.add(new Timestamp((row.getDateModified() != null ? row.getDateModified() : now).getTime()));
            for (String field : row.stringPropertyNames()) {
                if (!FormRow.FORM_ROW_ID.equals(field)) {
                    String column = FORM_PREFIX_COLUMN + identifier(field);
                    columns.append(", ").append(column);
                    marks.append(", ?");
                    updates.append(", ").append(column).append(" = VALUES(").append(column).append(")");
                    values.add(row.getProperty(field));
                }
            }
            jdbc.update("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ") ON DUPLICATE KEY UPDATE " + updates,
                    values.toArray());
        }
    }

    /** The stored row with the id, its c_ columns as fields, or null. */
    public FormRow load(String formDefId, String tableName, String primaryKey) {
        String table = FORM_PREFIX_TABLE_NAME + identifier(tableName);
        List<FormRow> rows = jdbc.query("SELECT * FROM " + table + " WHERE id = ?", ROW_MAPPER, primaryKey);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static final RowMapper<FormRow> ROW_MAPPER = (rs, i) -> {
        FormRow row = new FormRow();
        row.setId(rs.getString("id"));
        row.setDateCreated(rs.getTimestamp("dateCreated"));
        row.setDateModified(rs.getTimestamp("dateModified"));
        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
            String column = rs.getMetaData().getColumnLabel(c);
            if (column.startsWith(FORM_PREFIX_COLUMN) && rs.getString(c) != null) {
                row.setProperty(column.substring(FORM_PREFIX_COLUMN.length()), rs.getString(c));
            }
        }
        return row;
    };

    /** A field reference e.customProperties.f (or e.id) as its column. */
    static String column(String field) {
        return field.startsWith("e.customProperties.") ? FORM_PREFIX_COLUMN + identifier(field.substring(19))
                : identifier(field.startsWith("e.") ? field.substring(2) : field);
    }

    /**
     * The rows matching the condition ("WHERE e.customProperties.f = ?", values as params), sorted
     * by a field (or dateCreated) and paged; a table or field not made yet is made empty.
     */
    public FormRowSet find(String formDefId, String tableName, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        String table = FORM_PREFIX_TABLE_NAME + identifier(tableName);
        createTable(table);
        StringBuilder sql = new StringBuilder("SELECT * FROM " + table);
        if (condition != null && !condition.trim().isEmpty()) {
            Matcher m = Pattern.compile("\\be\\.customProperties\\.\\w+|\\be\\.\\w+").matcher(condition);
            StringBuilder where = new StringBuilder();
            while (m.find()) {
                String column = column(m.group());
                if (column.startsWith(FORM_PREFIX_COLUMN)) {
                    addColumn(table, column);
                }
                m.appendReplacement(where, column);
            }
            sql.append(' ').append(m.appendTail(where));
        }
        if (sort != null && !sort.isEmpty()) {
            String column = "dateCreated".equals(sort) || "dateModified".equals(sort) || "id".equals(sort) ? sort : column("e.customProperties." + sort);
            if (column.startsWith(FORM_PREFIX_COLUMN)) {
                addColumn(table, column);
            }
            sql.append(" ORDER BY ").append(column).append(Boolean.TRUE.equals(desc) ? " DESC" : " ASC");
        }
        if (rows != null && rows > 0) {
            sql.append(" LIMIT ").append(rows.intValue()).append(" OFFSET ").append(start != null ? start.intValue() : 0);
        }
        FormRowSet result = new FormRowSet();
        result.setMultiRow(true);
        result.addAll(jdbc.query(sql.toString(), ROW_MAPPER, params != null ? params : new Object[0]));
        return result;
    }

    /** Deletes the rows with the ids. */
    public void delete(String formDefId, String tableName, String[] primaryKeyValues) {
        String table = FORM_PREFIX_TABLE_NAME + identifier(tableName);
        for (String id : primaryKeyValues) {
            jdbc.update("DELETE FROM " + table + " WHERE id = ?", id);
        }
    }
}
