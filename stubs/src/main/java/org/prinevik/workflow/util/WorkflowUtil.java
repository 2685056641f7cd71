// Stand-in for the platform core's workflow utility.
package org.prinevik.workflow.util;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.ApplicationContext;

public class WorkflowUtil {

    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    private static final ThreadLocal<jakarta.servlet.http.HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<jakarta.servlet.http.HttpServletResponse> RESPONSE = new ThreadLocal<>();

    /** The web layer keeps the request it is serving on its thread (null when none). */
    public static void setHttpServletRequest(jakarta.servlet.http.HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static jakarta.servlet.http.HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    /** The response the web layer is writing on this thread (null when none). */
    public static void setHttpServletResponse(jakarta.servlet.http.HttpServletResponse response) {
        RESPONSE.set(response);
    }

    public static jakarta.servlet.http.HttpServletResponse getHttpServletResponse() {
        return RESPONSE.get();
    }

    public static ApplicationContext getApplicationContext() {
        return AppUtil.getApplicationContext();
    }

    /** True when the current user holds the role in the directory. */
    public static boolean isCurrentUserInRole(String role) {
        java.util.Collection<Role> roles = ((ExtDirectoryManager) getApplicationContext().getBean("directoryManager")).getUserRoles(getCurrentUsername());
        return roles != null && roles.stream().anyMatch(r -> role.equals(r.getId()));
    }

    /** A system setting of the platform (bean "setupManager"). */
    public static String getSystemSetupValue(String property) {
        return ((org.prinevik.commons.util.SetupManager) getApplicationContext().getBean("setupManager")).getSettingValue(property);
    }

    public static String getCurrentUsername() {
        return ((WorkflowUserManager) getApplicationContext().getBean("workflowUserManager")).getCurrentUsername();
    }

    /** A process definition id (packageId#version#processDefId) without its version: packageId#processDefId. */
    public static String getProcessDefIdWithoutVersion(String processDefId) {
        return processDefId == null ? null : processDefId.replaceFirst("#[^#]*#", "#");
    }

    /** The package (app) id of a process definition id. */
    public static String getProcessDefPackageId(String processDefId) {
        return processDefId == null ? null : processDefId.split("#")[0];
    }

    /** The mark of a service level value (getServiceLevelValue): red when overdue, orange when under half the time is left, else green. */
    public static String getServiceLevelIndicator(double serviceLevel) {
        String level = serviceLevel < 0 ? "red" : serviceLevel < 50 ? "orange" : "green";
        return "<span class=\"sla sla_" + level + "\" title=\"" + Math.round(serviceLevel) + "%\"></span>";
    }
}
