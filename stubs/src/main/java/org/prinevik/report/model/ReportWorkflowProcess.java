// Stand-in for the platform core's audit trail report: a process definition.
package org.prinevik.report.model;

public class ReportWorkflowProcess {

    private String processDefId;
    private String processName;
    private ReportWorkflowPackage reportWorkflowPackage;

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public ReportWorkflowPackage getReportWorkflowPackage() {
        return reportWorkflowPackage;
    }

    public void setReportWorkflowPackage(ReportWorkflowPackage reportWorkflowPackage) {
        this.reportWorkflowPackage = reportWorkflowPackage;
    }
}
