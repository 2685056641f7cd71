// Stand-in for the platform core's mapping of a process tool activity to a plugin and its properties.
package org.prinevik.apps.app.model;

public class PackageActivityPlugin {

    private PackageDefinition packageDefinition;
    private String processDefId;
    private String activityDefId;
    private String pluginName;
    private String pluginProperties;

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

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    /** The plugin's properties as JSON. */
    public String getPluginProperties() {
        return pluginProperties;
    }

    public void setPluginProperties(String pluginProperties) {
        this.pluginProperties = pluginProperties;
    }
}
