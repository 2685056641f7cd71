/*
 * Declares storage operations for UserPasswordHistory entries: add one, look one up by username
 * and password or by id, list a username's entries up to a limit, and delete by username or by id.
 */
package org.prinevik.plugin.directory.dao;

import java.util.Collection;

import org.prinevik.plugin.directory.model.UserPasswordHistory;

public interface UserPasswordHistoryDao {
    public Boolean addUserPasswordHistory(UserPasswordHistory userPasswordHistory);
    public UserPasswordHistory getUserPasswordHistory(final String username, final String password);
    public UserPasswordHistory getUserPasswordHistoryById(final String id);
    public Collection<UserPasswordHistory> findUserPasswordHistory(String username, Integer limit);
    public Boolean deleteUserPasswordHistory(String username);
    public Boolean deleteUserPasswordHistoryById(String id);
}
