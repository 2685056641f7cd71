// Stand-in for the platform core's form data DAO: form rows in the platform database (MariaDB),
// table app_fd_<table>, a column c_<field> for each field; custom queries take the platform's query
// expressions (e.customProperties.<field>, casts as big_decimal/string) and run them as SQL.
package org.prinevik.apps.form.dao;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;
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
                + " (id VARCHAR(255) NOT NULL PRIMARY KEY, dateCreated DATETIME, dateModified DATETIME,"
                + " createdBy VARCHAR(255), createdByName VARCHAR(255), modifiedBy VARCHAR(255), modifiedByName VARCHAR(255))");
        // the order the rows were stored in, which dateCreated (whole seconds) cannot tell apart; hidden from SELECT *
        jdbc.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS seq BIGINT NOT NULL AUTO_INCREMENT UNIQUE INVISIBLE");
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

    /**
     * The rows (alias e) matching the condition ("WHERE e.customProperties.f = ?", values as params),
     * sorted by a field (or dateCreated), rows of equal value in the order they were stored, and paged; a table or field not made yet is made empty.
     */
    public FormRowSet find(String formDefId, String tableName, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        String table = FORM_PREFIX_TABLE_NAME + identifier(tableName);
        createTable(table);
        StringBuilder sql = new StringBuilder("SELECT e.* FROM " + table + " e");
        if (condition != null && !condition.trim().isEmpty()) {
            sql.append(' ').append(toSql(condition));
        }
        if (sort != null && !sort.isEmpty()) {
            sql.append(" ORDER BY e.").append("dateCreated".equals(sort) || "dateModified".equals(sort) || "id".equals(sort) ? sort : FORM_PREFIX_COLUMN + identifier(sort))
                    .append(Boolean.TRUE.equals(desc) ? " DESC" : " ASC").append(", e.seq").append(Boolean.TRUE.equals(desc) ? " DESC" : " ASC");
        }
        Matcher m = Pattern.compile("\\be\\." + FORM_PREFIX_COLUMN + "(\\w+)").matcher(sql);
        while (m.find()) {
            addColumn(table, FORM_PREFIX_COLUMN + m.group(1));
        }
        List<Object> values = new ArrayList<Object>(params != null ? Arrays.asList(params) : new ArrayList<Object>());
        if (rows != null && rows > 0) {
            sql.append(" LIMIT ? OFFSET ?");
            values.add(rows);
            values.add(start != null ? start : 0);
        }
        FormRowSet result = new FormRowSet();
        result.setMultiRow(true);
        result.addAll(jdbc.query(sql.toString(), ROW_MAPPER, values.toArray()));
        return result;
    }

    /** The form's table: its tableName property. */
    public String getFormTableName(Form form) {
        return form.getPropertyString(FormUtil.PROPERTY_TABLE_NAME);
    }

    /** The fields stored in the table (its c_ columns without the prefix), in the order they were added. */
    public Collection<String> getFormDefinitionColumnNames(String tableName) {
        List<String> names = new ArrayList<String>();
        for (String column : jdbc.queryForList("SELECT column_name FROM information_schema.columns WHERE table_schema = DATABASE()"
                + " AND table_name = ? ORDER BY ordinal_position", String.class, FORM_PREFIX_TABLE_NAME + tableName)) {
            if (column.startsWith(FORM_PREFIX_COLUMN)) {
                names.add(column.substring(FORM_PREFIX_COLUMN.length()));
            }
        }
        return names;
    }

    /**
     * The rows of the form's table (alias e) joined with the other form tables in joins (each aliased by
     * its name; WORKFLOW_ASSIGNMENT is the workflow's open assignments): the fields under their aliases (all of e's columns when fields is null), where the
     * condition holds, grouped, kept by the having condition, sorted and paged.
     */
    public List<Map<String, Object>> findCustomQuery(String formDefId, String tableName, String[] fields, String[] aliases, String[] joins, String condition, Object[] params, String[] groupBys, String having, Object[] havingParams, String sort, Boolean desc, Integer start, Integer rows) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (fields == null) {
            sql.append("e.*");
        }
        for (int i = 0; fields != null && i < fields.length; i++) {
            sql.append(i > 0 ? ", " : "").append(toSql(fields[i])).append(" AS `").append(aliases[i].replace("`", "``")).append("`");
        }
        List<Object> values = new ArrayList<Object>();
        sql.append(from(tableName, joins, condition, params, groupBys, having, havingParams, values));
        if (sort != null && !sort.isEmpty()) {
            sql.append(" ORDER BY ").append(toSql(sort)).append(Boolean.TRUE.equals(desc) ? " DESC" : " ASC");
        }
        if (rows != null && rows > 0) {
            sql.append(" LIMIT ? OFFSET ?");
            values.add(rows);
            values.add(start != null ? start : 0);
        }
        return jdbc.query(sql.toString(), (rs, n) -> {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                String label = rs.getMetaData().getColumnLabel(c);
                Object value = rs.getObject(c);
                if (fields == null && label.startsWith(FORM_PREFIX_COLUMN)) {
                    label = label.substring(FORM_PREFIX_COLUMN.length());
                }
                if (value instanceof BigDecimal) {
                    value = new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
                }
                row.put(label, value);
            }
            return row;
        }, values.toArray());
    }

    /** The number of rows (of groups, when grouped) that findCustomQuery gives for the same query. */
    public Long countCustomQuery(String formDefId, String tableName, String[] joins, String condition, Object[] params, String[] groupBys, String having, Object[] havingParams) {
        List<Object> values = new ArrayList<Object>();
        String from = from(tableName, joins, condition, params, groupBys, having, havingParams, values);
        String sql = (groupBys != null && groupBys.length > 0) ? "SELECT COUNT(*) FROM (SELECT 1" + from + ") t" : "SELECT COUNT(*)" + from;
        return jdbc.queryForObject(sql, Long.class, values.toArray());
    }

    private static String from(String tableName, String[] joins, String condition, Object[] params, String[] groupBys, String having, Object[] havingParams, List<Object> values) {
        StringBuilder sql = new StringBuilder(" FROM ").append(FORM_PREFIX_TABLE_NAME).append(identifier(tableName)).append(" e");
        for (int i = 0; joins != null && i < joins.length; i++) {
            sql.append(", ").append(FORM_PREFIX_TABLE_NAME).append(identifier(joins[i])).append(" ").append(joins[i]);
        }
        if (condition != null && !condition.trim().isEmpty()) {
            sql.append(" WHERE ").append(toSql(condition));
            if (params != null) {
                values.addAll(Arrays.asList(params));
            }
        }
        if (groupBys != null && groupBys.length > 0) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < groupBys.length; i++) {
                sql.append(i > 0 ? ", " : "").append(toSql(groupBys[i]));
            }
            if (having != null && !having.trim().isEmpty()) {
                sql.append(" HAVING ").append(toSql(having));
                if (havingParams != null) {
                    values.addAll(Arrays.asList(havingParams));
                }
            }
        }
        return sql.toString();
    }

    /** The platform's query expression as SQL: x.customProperties.f is column c_f of alias x; casts to MariaDB types. */
    static String toSql(String expression) {
        return expression.replaceAll("\\b(\\w+)\\.customProperties\\.(\\w+)", "$1." + FORM_PREFIX_COLUMN + "$2")
                .replaceAll("(?i)\\bas\\s+big_decimal\\b", "AS DECIMAL(65,10)")
                .replaceAll("(?i)\\bas\\s+string\\b", "AS CHAR");
    }

    /** Deletes the rows with the primary keys from the form's table. */
    public void delete(String formDefId, String tableName, String[] primaryKeyValues) {
        String table = FORM_PREFIX_TABLE_NAME + identifier(tableName);
        for (String id : primaryKeyValues) {
            jdbc.update("DELETE FROM " + table + " WHERE id = ?", id);
        }
    }
}
