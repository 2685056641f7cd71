/*
 * Grants userview access only when the request carries a usable key parameter. isAuthorize reads
 * the key request parameter and authorises when it is present, non-empty and not "_", compared
 * ignoring case; a missing, empty or "_" key denies access.
 */
package org.prinevik.plugin.enterprise;

import org.prinevik.apps.userview.model.UserviewPermission;

public class SubLevelUserviewPermission extends UserviewPermission {

    public String getName() {
        return "Sub Level Userview Permission";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Disallowed sub level userview accessible without a key.";
    }

    public String getLabel() {
        return "Is Sub Level Userview";
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getPropertyOptions() {
        return "";
    }

    @Override
    public boolean isAuthorize() {
        String key = getRequestParameterString("key");
        if (key != null && !key.isEmpty() && !"_".equalsIgnoreCase(key)) {
            return true;
        }
        return false;
    }
}
