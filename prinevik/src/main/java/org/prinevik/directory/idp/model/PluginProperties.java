package org.prinevik.directory.idp.model;

/**
 * The stored configuration of one identity provider: the plugin class name and its property
 * values as a JSON string. Stored as JSON by the properties repository.
 */
public class PluginProperties {
    private String className;
    private String properties;

    public PluginProperties() {
    }

    public PluginProperties(String className, String properties) {
        this.className = className;
        this.properties = properties;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
