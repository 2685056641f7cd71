/*
 * A plain holder for one dir_user_password_history row: its own id, the username it belongs to,
 * the password as stored, and the time it was recorded, which orders a user's entries.
 */
package org.prinevik.plugin.directory.model;

import java.util.Date;

/** One password (encrypted) that a user has had. */
public class UserPasswordHistory {
    private String id;
    private String username;
    private String password;
    private Date updatedDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
