/*
 * Keeps UserPasswordHistory entries in the dir_user_password_history table, creating it on
 * construction if absent, with many rows per username. Every query shares one column list and one
 * row mapper, and lookups by username return the newest entries first by updatedDate.
 */
package org.prinevik.plugin.directory.dao;

import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.prinevik.plugin.directory.model.UserPasswordHistory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/** UserPasswordHistoryDao on the platform database, table dir_user_password_history. */
public class UserPasswordHistoryDaoImpl implements UserPasswordHistoryDao {

    /**
     * Ends with a space so that a WHERE clause can be appended directly; the column order here is
     * the order ROW reads by index.
     */
    private static final String COLUMNS = "SELECT id, username, password, updatedDate FROM dir_user_password_history ";
    private static final RowMapper<UserPasswordHistory> ROW = (rs, i) -> {
        UserPasswordHistory history = new UserPasswordHistory();
        history.setId(rs.getString(1));
        history.setUsername(rs.getString(2));
        history.setPassword(rs.getString(3));
        history.setUpdatedDate(rs.getTimestamp(4));
        return history;
    };

    private final JdbcTemplate jdbc;

    public UserPasswordHistoryDaoImpl(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("CREATE TABLE IF NOT EXISTS dir_user_password_history (id VARCHAR(255) PRIMARY KEY,"
                + " username VARCHAR(255), password VARCHAR(255), updatedDate DATETIME(3))");
    }

    public Boolean addUserPasswordHistory(UserPasswordHistory userPasswordHistory) {
        return jdbc.update("INSERT INTO dir_user_password_history (id, username, password, updatedDate) VALUES (?, ?, ?, ?)",
                userPasswordHistory.getId(), userPasswordHistory.getUsername(), userPasswordHistory.getPassword(), userPasswordHistory.getUpdatedDate()) > 0;
    }

    public UserPasswordHistory getUserPasswordHistory(final String username, final String password) {
        // Several entries can share a username and password; ordering by date makes the newest one
        // the result.
        return first(jdbc.query(COLUMNS + "WHERE username = ? AND password = ? ORDER BY updatedDate DESC", ROW, username, password));
    }

    public UserPasswordHistory getUserPasswordHistoryById(final String id) {
        return first(jdbc.query(COLUMNS + "WHERE id = ?", ROW, id));
    }

    /** Newest first; a limit of null or below 1 returns all. */
    public Collection<UserPasswordHistory> findUserPasswordHistory(String username, Integer limit) {
        if (limit != null && limit > 0) {
            // The limit is bound as a parameter; with a limit of 1 this yields just the latest
            // entry, which is how UserSecurityImpl calls it.
            return jdbc.query(COLUMNS + "WHERE username = ? ORDER BY updatedDate DESC LIMIT ?", ROW, username, limit);
        }
        return jdbc.query(COLUMNS + "WHERE username = ? ORDER BY updatedDate DESC", ROW, username);
    }

    public Boolean deleteUserPasswordHistory(String username) {
        // Removes every entry of the user; true when at least one was removed.
        return jdbc.update("DELETE FROM dir_user_password_history WHERE username = ?", username) > 0;
    }

    public Boolean deleteUserPasswordHistoryById(String id) {
        return jdbc.update("DELETE FROM dir_user_password_history WHERE id = ?", id) > 0;
    }

    private static UserPasswordHistory first(List<UserPasswordHistory> list) {
        // Null on no match, so callers check for null rather than catch an exception.
        return list.isEmpty() ? null : list.get(0);
    }
}
