// Stand-in for the platform core's workflow manager: variables kept in memory per process or activity instance.
package org.prinevik.workflow.model.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkflowManager {

    private final Map<String, Map<String, String>> variables = new ConcurrentHashMap<String, Map<String, String>>();

    public String getProcessVariable(String processId, String variableId) {
        Map<String, String> vars = variables.get(processId);
        return vars != null ? vars.get(variableId) : null;
    }

    public void activityVariable(String activityId, String variableId, Object value) {
        variables.computeIfAbsent(activityId, k -> new ConcurrentHashMap<String, String>()).put(variableId, String.valueOf(value));
    }

    /** The link of a process to the process that started it and to the first process of its chain; null when the process is not linked. */
    public org.prinevik.workflow.model.WorkflowProcessLink getWorkflowProcessLink(String processId) {
        return null;
    }
}
