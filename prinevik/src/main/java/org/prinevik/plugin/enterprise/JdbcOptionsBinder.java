/*
 * Opens a new JDBC connection on each call from the binder's own properties and keeps no other
 * state. load records the element and then runs the same query as loadAjaxOptions with no
 * dependency values. loadAjaxOptions fills every placeholder, reads the first up to three columns
 * of each result row and turns them into option rows.
 */
package org.prinevik.plugin.enterprise;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JdbcUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;

/**
 * Options binder that runs the configured SQL ("sql" property) over the JDBC connection of its
 * "jdbc*" properties. The first column is the option value, the second its label and a third,
 * when selected, its grouping. Dependency values are bound, in order, to the query's placeholders.
 */
public class JdbcOptionsBinder extends FormBinder implements FormLoadOptionsBinder {

    public String getName() {
        return "JdbcOptionsBinder";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "";
    }

    public String getLabel() {
        return "JDBC Options Binder";
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/form/jdbcOptionsBinder.json", null, true, null);
    }

    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        setElement(element);
        // Loading without AJAX passes no dependency values, so every placeholder is bound to "".
        return loadAjaxOptions(null);
    }

    /** Options are loaded by AJAX (per dependency value) when the "useAjax" property is "true". */
    public boolean useAjax() {
        // The check ignores case, so "TRUE" also turns on AJAX loading.
        return "true".equalsIgnoreCase(getPropertyString("useAjax"));
    }

    public FormRowSet loadAjaxOptions(String[] dependencyValues) {
        FormRowSet rows = new FormRowSet();
        rows.setMultiRow(true);
        String sql = getPropertyString("sql");
        try (Connection con = createDataSource().getConnection();
                PreparedStatement pstmt = con.prepareStatement(sql)) {
            // The placeholder count comes from the driver's parameter metadata. With two
            // placeholders and dependency values {"A"}, they are bound to "A" and "". Values
            // beyond the count are ignored.
            int count = pstmt.getParameterMetaData().getParameterCount();
            for (int i = 0; i < count; i++) {
                pstmt.setString(i + 1, (dependencyValues != null && dependencyValues.length > i) ? dependencyValues[i] : "");
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    FormRow row = new FormRow();
                    String value = rs.getString(1);
                    // With a single column, each option's label is the same as its value.
                    String label = columns > 1 ? rs.getString(2) : value;
                    row.setProperty("value", value != null ? value : "");
                    row.setProperty("label", label != null ? label : "");
                    // A grouping is set only when the query returns a third column; any later
                    // columns are ignored.
                    if (columns > 2) {
                        String grouping = rs.getString(3);
                        row.setProperty("grouping", grouping != null ? grouping : "");
                    }
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            // On any failure the SQL is logged, and the rows read before the failure, possibly
            // none, are still returned.
            LogUtil.error(getClassName(), e, sql);
        }
        return rows;
    }

    protected DataSource createDataSource() throws Exception {
        // A new datasource is built from the jdbc properties on each load.
        return JdbcUtil.createDataSource(getProperties());
    }
}
