// Stand-in for the platform core's form hash variable: the record a request's form works on.
package org.prinevik.apps.app.lib;

import jakarta.servlet.http.HttpServletRequest;

import org.prinevik.workflow.util.WorkflowUtil;

public class FormHashVariable {

    /** The primary key the request names (parameter id); null when there is no request or no id. */
    public static String getPrimaryKeyFromRequest() {
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        return request != null ? request.getParameter("id") : null;
    }
}
