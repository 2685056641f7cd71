// Stand-in for the platform core's builder definition: an object of a custom builder (e.g. a theme) as JSON in an app version.
package org.prinevik.apps.app.model;

public class BuilderDefinition {

    private String id;
    private String json;
    private AppDefinition appDefinition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
