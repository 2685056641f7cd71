// Stand-in for the platform core's workflow helper: audit trail entries kept in memory and logged.
package org.prinevik.workflow.model.dao;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.prinevik.commons.util.LogUtil;

public class WorkflowHelper {

    private final List<String[]> auditTrail = new CopyOnWriteArrayList<String[]>();

    public void addAuditTrail(String clazz, String method, String message, Class[] paramTypes, Object[] args, Object returnObject) {
        auditTrail.add(new String[] {clazz, method, message});
        LogUtil.info(clazz, method + ": " + message);
    }
}
