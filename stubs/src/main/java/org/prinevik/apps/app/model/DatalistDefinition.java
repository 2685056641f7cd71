// Stand-in for the platform core's data list definition.
package org.prinevik.apps.app.model;

public class DatalistDefinition {

    private String id;
    private String name;
    private String json;
    private AppDefinition appDefinition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }
}
