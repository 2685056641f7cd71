/*
 * Immutable holder for one configured identity provider entry: its uuid, plugin name,
 * configuration name and two flags. All are set once in the constructor and read only through
 * getters. No validation or equality is defined, so null strings pass through unchanged and
 * instances compare by identity.
 */
package org.prinevik.directory.idp.model;

public class IdpConfigurationListItem {
    private final String uuid;
    private final String pluginName;
    private final String configName;
    private final boolean configurable;
    private final boolean multiInstance;

    public IdpConfigurationListItem(String uuid, String pluginName, String configName, boolean configurable, boolean multiInstance) {
        this.uuid = uuid;
        this.pluginName = pluginName;
        this.configName = configName;
        this.configurable = configurable;
        this.multiInstance = multiInstance;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getConfigName() {
        return configName;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public boolean isMultiInstance() {
        return multiInstance;
    }
}
