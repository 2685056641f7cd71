// Stand-in for the platform core's directory model.
package org.prinevik.directory.model;

public class EmploymentReportTo {
    private Employment reportTo;
    private Employment subordinate;

    public Employment getReportTo() {
        return reportTo;
    }

    public void setReportTo(Employment reportTo) {
        this.reportTo = reportTo;
    }

    public Employment getSubordinate() {
        return subordinate;
    }

    public void setSubordinate(Employment subordinate) {
        this.subordinate = subordinate;
    }
}
