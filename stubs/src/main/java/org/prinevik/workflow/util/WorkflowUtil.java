// Stand-in for the platform core's workflow utility.
package org.prinevik.workflow.util;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.ApplicationContext;

public class WorkflowUtil {

    public static ApplicationContext getApplicationContext() {
        return AppUtil.getApplicationContext();
    }

    /** The request the current thread serves, or null outside a request. */
    public static jakarta.servlet.http.HttpServletRequest getHttpServletRequest() {
        org.springframework.web.context.request.RequestAttributes attributes = org.springframework.web.context.request.RequestContextHolder.getRequestAttributes();
        return attributes instanceof org.springframework.web.context.request.ServletRequestAttributes
                ? ((org.springframework.web.context.request.ServletRequestAttributes) attributes).getRequest() : null;
    }

    /** True when the current user holds the role in the directory. */
    public static boolean isCurrentUserInRole(String role) {
        String username = ((WorkflowUserManager) getApplicationContext().getBean("workflowUserManager")).getCurrentUsername();
        java.util.Collection<Role> roles = ((ExtDirectoryManager) getApplicationContext().getBean("directoryManager")).getUserRoles(username);
        return roles != null && roles.stream().anyMatch(r -> role.equals(r.getId()));
    }
}
