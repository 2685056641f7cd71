// Stand-in for the platform core's audit trail report: a process instance as recorded.
package org.prinevik.report.model;

import java.util.Date;

public class ReportWorkflowProcessInstance {

    private String instanceId;
    private ReportWorkflowProcess reportWorkflowProcess;
    private String state;
    private String requester;
    private Date startedTime;
    private Date finishTime;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public ReportWorkflowProcess getReportWorkflowProcess() {
        return reportWorkflowProcess;
    }

    public void setReportWorkflowProcess(ReportWorkflowProcess reportWorkflowProcess) {
        this.reportWorkflowProcess = reportWorkflowProcess;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public Date getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(Date startedTime) {
        this.startedTime = startedTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }
}
