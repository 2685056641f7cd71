// Stand-in for the platform core's audit trail report: a process package version.
package org.prinevik.report.model;

public class ReportWorkflowPackage {

    private String packageId;
    private String packageVersion;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }
}
