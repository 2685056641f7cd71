// Stand-in for the platform core's audit trail report: an activity definition.
package org.prinevik.report.model;

public class ReportWorkflowActivity {

    private String activityDefId;
    private String activityName;

    public String getActivityDefId() {
        return activityDefId;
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
}
