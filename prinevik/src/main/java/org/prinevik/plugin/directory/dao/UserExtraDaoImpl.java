/*
 * Stores UserExtra objects in the dir_user_extra table through a JdbcTemplate, one row per id,
 * creating the table on construction if it is absent.
 */
package org.prinevik.plugin.directory.dao;

import java.util.List;

import javax.sql.DataSource;

import org.prinevik.plugin.directory.model.UserExtra;
import org.springframework.jdbc.core.JdbcTemplate;

/** UserExtraDao on the platform database, table dir_user_extra. */
public class UserExtraDaoImpl implements UserExtraDao {

    private final JdbcTemplate jdbc;

    public UserExtraDaoImpl(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("CREATE TABLE IF NOT EXISTS dir_user_extra (id VARCHAR(255) PRIMARY KEY,"
                + " lastPasswordChangeDate DATETIME(3), requiredPasswordChange BOOLEAN)");
    }

    public Boolean addUserExtra(UserExtra userExtra) {
        // INSERT IGNORE skips a row whose id already exists, so adding twice returns false and
        // leaves the first row unchanged.
        return jdbc.update("INSERT IGNORE INTO dir_user_extra (id, lastPasswordChangeDate, requiredPasswordChange) VALUES (?, ?, ?)",
                userExtra.getId(), userExtra.getLastPasswordChangeDate(), userExtra.getRequiredPasswordChange()) > 0;
    }

    public Boolean updateUserExtra(UserExtra userExtra) {
        // False when no row has the id; it never inserts.
        return jdbc.update("UPDATE dir_user_extra SET lastPasswordChangeDate = ?, requiredPasswordChange = ? WHERE id = ?",
                userExtra.getLastPasswordChangeDate(), userExtra.getRequiredPasswordChange(), userExtra.getId()) > 0;
    }

    public Boolean deleteUserExtra(String id) {
        return jdbc.update("DELETE FROM dir_user_extra WHERE id = ?", id) > 0;
    }

    public UserExtra getUserExtra(String id) {
        List<UserExtra> list = jdbc.query("SELECT id, lastPasswordChangeDate, requiredPasswordChange FROM dir_user_extra WHERE id = ?", (rs, i) -> {
            UserExtra extra = new UserExtra();
            extra.setId(rs.getString(1));
            extra.setLastPasswordChangeDate(rs.getTimestamp(2));
            // getBoolean would turn SQL NULL into false, so the column is checked first and a
            // missing flag stays null.
            extra.setRequiredPasswordChange(rs.getObject(3) != null ? rs.getBoolean(3) : null);
            return extra;
        }, id);
        // Null when no row matches; the id is the primary key, so at most one row comes back.
        return list.isEmpty() ? null : list.get(0);
    }
}
