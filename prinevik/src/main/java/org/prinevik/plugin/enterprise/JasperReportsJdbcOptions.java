package org.prinevik.plugin.enterprise;

import java.sql.Connection;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JdbcUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;

/**
 * The JDBC datasource option of a JasperReportsMenu: its driver, URL, user and password give the
 * report its connection.
 */
public class JasperReportsJdbcOptions extends ExtDefaultPlugin {
    private static final String MESSAGE_PATH = "message/userview/jasperReportsMenu";

    @Override
    public String getName() {
        return "JasperReports JDBC Options";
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
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.JasperReportsJdbcOptions.pluginLabel", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.JasperReportsJdbcOptions.pluginDesc", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/jasperReportsJdbcOptions.json", null, true, MESSAGE_PATH);
    }

    /** A new connection from the jdbcDriver, jdbcUrl, jdbcUser and jdbcPassword properties; the caller closes it. */
    public Connection getConnection() throws Exception {
        return JdbcUtil.createDataSource(getProperties()).getConnection();
    }
}
