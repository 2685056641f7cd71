// Stand-in for the platform core's userview permission plugin type.
package org.prinevik.apps.userview.model;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.directory.model.User;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class UserviewPermission extends ExtDefaultPlugin {

    private User currentUser;
    private Map requestParameters = new HashMap();

    /** True when the current user may see what this permission guards. */
    public abstract boolean isAuthorize();

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public Map getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(Map requestParameters) {
        this.requestParameters = requestParameters;
    }

    public String getRequestParameterString(String name) {
        Object value = requestParameters.get(name);
        if (value instanceof String[]) {
            return String.join(";", (String[]) value);
        }
        return value != null ? value.toString() : "";
    }
}
