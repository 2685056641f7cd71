/*
 * Declares add, update, delete and lookup-by-id operations for UserExtra records, with Boolean
 * results for the three writes.
 */
package org.prinevik.plugin.directory.dao;

import org.prinevik.plugin.directory.model.UserExtra;

public interface UserExtraDao {
    public Boolean addUserExtra(UserExtra userExtra);
    public Boolean updateUserExtra(UserExtra userExtra);
    public Boolean deleteUserExtra(String id);
    public UserExtra getUserExtra(String id);
}
