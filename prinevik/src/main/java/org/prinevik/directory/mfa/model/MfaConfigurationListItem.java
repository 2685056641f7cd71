/*
 * Immutable row for the MFA configuration list. It holds the stored class name, a display label
 * that may carry a "(not installed)" or "(error)" suffix, and whether the plugin has editable
 * properties.
 */
package org.prinevik.directory.mfa.model;

public class MfaConfigurationListItem {
    
    private final String className;
    private final String pluginName;
    private final boolean configurable;

    public MfaConfigurationListItem(String className, String pluginName, boolean configurable) {
        this.className = className;
        this.pluginName = pluginName;
        this.configurable = configurable;
    }
    
    public String getClassName() {
        return className;
    }
    
    public String getPluginName() {
        return pluginName;
    }
    
    public boolean isConfigurable() {
        return configurable;
    }
}
