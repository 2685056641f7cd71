/*
 * Userview menu that runs its configured SQL through a data source from JdbcUtil and turns the
 * result into chart data. The first column gives each row's category and every further column is
 * one series. All values are scaled against the largest absolute value across all series. The
 * categories, series and any error flag go to a FreeMarker template with this menu's message
 * bundle.
 */
package org.prinevik.plugin.enterprise;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JdbcUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;

/**
 * Userview menu that runs its SQL on the platform database ("default") or on the configured JDBC
 * datasource, and renders the result as a bar chart: the first column names each category and
 * every further column is a data series.
 */
public class SqlChartMenu extends UserviewMenu {
    /**
     * Message bundle shared by the label, description, property options and template.
     */
    private static final String MESSAGE_PATH = "message/userview/sqlChartMenu";

    @Override
    public String getName() {
        return "SQL Chart Menu";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.SqlChartMenu.pluginLabel", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.SqlChartMenu.pluginDesc", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/sqlChartMenu.json", null, true, MESSAGE_PATH);
    }

    @Override
    public String getCategory() {
        return "Enterprise";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-chart-bar\"></i>";
    }

    @Override
    public boolean isHomePageSupported() {
        return true;
    }

    @Override
    public String getDecoratedMenu() {
        return null;
    }

    /**
     * Runs the query and hands the template the categories and, for each series, its values and
     * their bar lengths in percent of the largest value. A failing query shows an error instead.
     */
    @Override
    public String getRenderPage() {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("element", this);
        model.put("title", getPropertyString("chartTitle"));

        List<String> categories = new ArrayList<String>();
        List<Map<String, Object>> series = new ArrayList<Map<String, Object>>();
        // try-with-resources closes the result set, statement and connection in reverse order,
        // also when the query fails.
        try (Connection con = getDataSource().getConnection();
                PreparedStatement stmt = con.prepareStatement(getPropertyString("sql"));
                ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            // Series are built from the metadata before any row is read. A query with no rows
            // still yields named series with empty values, and a single-column query yields no
            // series.
            for (int c = 2; c <= meta.getColumnCount(); c++) {
                Map<String, Object> s = new HashMap<String, Object>();
                s.put("name", meta.getColumnLabel(c));
                s.put("values", new ArrayList<Double>());
                series.add(s);
            }
            double max = 0;
            while (rs.next()) {
                // A SQL NULL category becomes the text "null".
                categories.add(String.valueOf(rs.getString(1)));
                for (int c = 2; c <= meta.getColumnCount(); c++) {
                    // getDouble gives 0 for SQL NULL, so an empty cell plots as zero. A value that
                    // cannot be read as a number makes getDouble throw, and the page shows the
                    // error.
                    double value = rs.getDouble(c);
                    ((List<Double>) series.get(c - 2).get("values")).add(value);
                    // The maximum is taken over every series, so bars are comparable across
                    // series, and a negative value is sized by its magnitude.
                    max = Math.max(max, Math.abs(value));
                }
            }
            for (Map<String, Object> s : series) {
                List<Long> percents = new ArrayList<Long>();
                for (Double value : (List<Double>) s.get("values")) {
                    // Example: with max 200, values 150 and -50 become 75 and 25 percent. When all
                    // values are zero, max stays 0 and every bar is 0 with no division.
                    percents.add(max > 0 ? Math.round(Math.abs(value) * 100 / max) : 0L);
                }
                s.put("percents", percents);
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Cannot run the chart's SQL");
            model.put("error", true);
        }
        model.put("categories", categories);
        model.put("series", series);

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), "/templates/sqlChartMenu.ftl", MESSAGE_PATH);
    }

    /** The platform database for "default", else a data source from the jdbc* properties (JdbcUtil). */
    protected DataSource getDataSource() throws Exception {
        return JdbcUtil.createDataSource(getProperties());
    }
}
