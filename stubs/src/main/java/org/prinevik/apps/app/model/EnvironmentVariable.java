// Stand-in for the platform core's app environment variable.
package org.prinevik.apps.app.model;

public class EnvironmentVariable {

    private String id;
    private String value;
    private AppDefinition appDefinition;
    private String remarks;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
