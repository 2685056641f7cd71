// Stand-in for the platform core's current-user holder (bean "workflowUserManager"): the user is kept per thread.
package org.prinevik.workflow.model.service;

public class WorkflowUserManager {

    public static final String ROLE_ANONYMOUS = "roleAnonymous";

    private static final ThreadLocal<String> currentThreadUser = new ThreadLocal<String>();

    private static final ThreadLocal<java.util.Map<String, Object>> currentUserTempData = ThreadLocal.withInitial(java.util.HashMap::new);

    public void setCurrentThreadUser(String username) {
        currentThreadUser.set(username);
        currentUserTempData.remove();
    }

    public void clearCurrentThreadUser() {
        currentThreadUser.remove();
        currentUserTempData.remove();
    }

    /** A value kept for the current user until the user changes. */
    public Object getCurrentUserTempData(String key) {
        return currentUserTempData.get().get(key);
    }

    public void setCurrentUserTempData(String key, Object value) {
        currentUserTempData.get().put(key, value);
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

    public boolean isCurrentUserAnonymous() {
        return currentThreadUser.get() == null;
    }

    /** True when the current user holds the role in the directory. */
    public boolean isCurrentUserInRole(String role) {
        return org.prinevik.workflow.util.WorkflowUtil.isCurrentUserInRole(role);
    }
}
