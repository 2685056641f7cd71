// Stand-in for the platform core's current-user holder (bean "workflowUserManager"): the user is kept per thread.
package org.prinevik.workflow.model.service;

public class WorkflowUserManager {

    public static final String ROLE_ANONYMOUS = "roleAnonymous";

    private static final ThreadLocal<String> currentThreadUser = new ThreadLocal<String>();

    public void setCurrentThreadUser(String username) {
        currentThreadUser.set(username);
    }

    public void clearCurrentThreadUser() {
        currentThreadUser.remove();
    }

    /** The current thread's user, else the anonymous role. */
    public String getCurrentUsername() {
        String username = currentThreadUser.get();
        return (username != null) ? username : ROLE_ANONYMOUS;
    }

    /** The current thread's user from the directory, else null. */
    public org.prinevik.directory.model.User getCurrentUser() {
        String username = currentThreadUser.get();
        return (username != null) ? ((org.prinevik.directory.model.service.DirectoryManager) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("directoryManager")).getUserByUsername(username) : null;
    }
}
