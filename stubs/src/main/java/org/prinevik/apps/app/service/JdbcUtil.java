// Stand-in for the platform core's JDBC helper.
package org.prinevik.apps.app.service;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class JdbcUtil {

    /**
     * A data source from a plugin's jdbcDriver, jdbcUrl, jdbcUser and jdbcPassword properties; the platform
     * database (bean setupDataSource) when its jdbcDatasource property is "default".
     */
    public static DataSource createDataSource(Map properties) throws SQLException {
        if ("default".equals(properties.get("jdbcDatasource"))) {
            return (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        }
        DriverManagerDataSource ds = new DriverManagerDataSource();
        ds.setDriverClassName(String.valueOf(properties.get("jdbcDriver")));
        ds.setUrl(String.valueOf(properties.get("jdbcUrl")));
        Object user = properties.get("jdbcUser");
        Object password = properties.get("jdbcPassword");
        ds.setUsername(user != null ? user.toString() : null);
        ds.setPassword(password != null ? password.toString() : null);
        return ds;
    }
}
