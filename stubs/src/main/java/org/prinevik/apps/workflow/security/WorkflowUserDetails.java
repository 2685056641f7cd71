// Stand-in for the platform core: the signed-in directory user as a login principal.
package org.prinevik.apps.workflow.security;

import org.prinevik.directory.model.User;

public class WorkflowUserDetails {

    private final User user;

    public WorkflowUserDetails(User user) {
        this.user = user;
    }

    public String getUsername() {
        return user.getUsername();
    }
}
