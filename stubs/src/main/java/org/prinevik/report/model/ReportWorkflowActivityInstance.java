// Stand-in for the platform core's audit trail report: an activity instance as recorded (assignment users joined with ",").
package org.prinevik.report.model;

import java.util.Date;

public class ReportWorkflowActivityInstance {

    private String instanceId;
    private ReportWorkflowActivity reportWorkflowActivity;
    private ReportWorkflowProcessInstance reportWorkflowProcessInstance;
    private String state;
    private String performer;
    private String nameOfAcceptedUser;
    private String assignmentUsers;
    private Date createdTime;
    private Date finishTime;
    private Date due;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public ReportWorkflowActivity getReportWorkflowActivity() {
        return reportWorkflowActivity;
    }

    public void setReportWorkflowActivity(ReportWorkflowActivity reportWorkflowActivity) {
        this.reportWorkflowActivity = reportWorkflowActivity;
    }

    public ReportWorkflowProcessInstance getReportWorkflowProcessInstance() {
        return reportWorkflowProcessInstance;
    }

    public void setReportWorkflowProcessInstance(ReportWorkflowProcessInstance reportWorkflowProcessInstance) {
        this.reportWorkflowProcessInstance = reportWorkflowProcessInstance;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPerformer() {
        return performer;
    }

    public void setPerformer(String performer) {
        this.performer = performer;
    }

    public String getNameOfAcceptedUser() {
        return nameOfAcceptedUser;
    }

    public void setNameOfAcceptedUser(String nameOfAcceptedUser) {
        this.nameOfAcceptedUser = nameOfAcceptedUser;
    }

    public String getAssignmentUsers() {
        return assignmentUsers;
    }

    public void setAssignmentUsers(String assignmentUsers) {
        this.assignmentUsers = assignmentUsers;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public Date getDue() {
        return due;
    }

    public void setDue(Date due) {
        this.due = due;
    }
}
