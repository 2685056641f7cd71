// Stand-in for the platform core's workflow utility.
package org.prinevik.workflow.util;

import org.prinevik.apps.app.service.AppUtil;
import org.springframework.context.ApplicationContext;

public class WorkflowUtil {

    public static ApplicationContext getApplicationContext() {
        return AppUtil.getApplicationContext();
    }
}
