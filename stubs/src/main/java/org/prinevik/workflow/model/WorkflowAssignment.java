// Stand-in for the platform core's workflow assignment: an activity of a process, assigned to a user.
package org.prinevik.workflow.model;

public class WorkflowAssignment {

    private String processId;
    private String processDefId;
    private String processName;
    private String processVersion;
    private String processRequesterId;
    private String activityId;
    private String activityDefId;
    private String activityName;
    private String assigneeId;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }

    public void setProcessRequesterId(String processRequesterId) {
        this.processRequesterId = processRequesterId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setAssigneeId(String assigneeId) {
        this.assigneeId = assigneeId;
    }
}
