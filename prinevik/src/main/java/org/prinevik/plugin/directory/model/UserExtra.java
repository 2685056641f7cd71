/*
 * A plain holder for one dir_user_extra row: the username as id, when the password last changed,
 * and whether a change is required. The flag is a Boolean, so a missing value can stay null.
 */
package org.prinevik.plugin.directory.model;

import java.util.Date;

/** Security data kept beside a directory user; the id is the username. */
public class UserExtra {
    private String id;
    private Date lastPasswordChangeDate;
    private Boolean requiredPasswordChange;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getLastPasswordChangeDate() {
        return lastPasswordChangeDate;
    }

    public void setLastPasswordChangeDate(Date lastPasswordChangeDate) {
        this.lastPasswordChangeDate = lastPasswordChangeDate;
    }

    public Boolean getRequiredPasswordChange() {
        return requiredPasswordChange;
    }

    public void setRequiredPasswordChange(Boolean requiredPasswordChange) {
        this.requiredPasswordChange = requiredPasswordChange;
    }
}
