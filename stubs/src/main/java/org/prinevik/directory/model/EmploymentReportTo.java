// Stand-in for the platform core's directory model.
package org.prinevik.directory.model;

public class EmploymentReportTo {
    private String id;
    private Employment reportTo;
    private Employment subordinate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
