// Stand-in for the platform core's workflow assignment.
package org.prinevik.workflow.model;

public class WorkflowAssignment {

    private String processId;
    private String activityId;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
