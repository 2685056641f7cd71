/*
 * Checks the current user's roles each time authorization is asked; it has no configurable
 * properties, so its property options are empty.
 */
package org.prinevik.plugin.enterprise;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewPermission;
import org.prinevik.directory.model.User;

/**
 * Grants administrators only: the current user must hold the role ROLE_ADMIN.
 */
public class AdminUserviewPermission extends UserviewPermission {

    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    @Override
    public String getName() {
        return "Administrator Permission";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Grants administrators only.";
    }

    @Override
    public String getLabel() {
        return "Administrator";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public boolean isAuthorize() {
        User user = getCurrentUser();
        // A missing user or a null role collection gives false; the role id is matched exactly, so
        // an id that differs only in case does not pass.
        return user != null && user.getRoles() != null && user.getRoles().stream().anyMatch(r -> ROLE_ADMIN.equals(r.getId()));
    }
}
