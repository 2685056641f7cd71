// Stand-in for the platform core's hash variable plugin type.
package org.prinevik.apps.app.model;

import java.util.Collection;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DefaultHashVariablePlugin extends ExtDefaultPlugin {

    /** The text between the first # and the first dot of a hash variable this plugin answers. */
    public abstract String getPrefix();

    /** The value of #prefix.variableKey#, or null when this plugin has none. */
    public abstract String processHashVariable(String variableKey);

    public Collection<String> availableSyntax() {
        return null;
    }

    public String escapeHashVariableValue(String value) {
        return value;
    }

    /** The JSON that the builder's hash variable assistant shows for this plugin. */
    public String getPropertyAssistantDefinition() {
        return null;
    }
}
