// Stand-in for the platform core's mapping of a process activity to a form.
package org.prinevik.apps.app.model;

public class PackageActivityForm {

    private PackageDefinition packageDefinition;
    private String processDefId;
    private String activityDefId;
    private String formId;
    private String type;
    private Boolean disableSaveAsDraft;

    public void setPackageDefinition(PackageDefinition packageDefinition) {
        this.packageDefinition = packageDefinition;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getDisableSaveAsDraft() {
        return disableSaveAsDraft;
    }

    public void setDisableSaveAsDraft(Boolean disableSaveAsDraft) {
        this.disableSaveAsDraft = disableSaveAsDraft;
    }
}
