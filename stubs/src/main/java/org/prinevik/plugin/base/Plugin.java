// Stand-in for the platform core: the base contract every plugin implements.
package org.prinevik.plugin.base;

import java.util.Map;

public interface Plugin {

    String getName();

    String getVersion();

    String getDescription();

    /** Legacy property list; plugins built on ExtDefaultPlugin return null. */
    default PluginProperty[] getPluginProperties() {
        return null;
    }

    /** Runs the plugin with the given properties; plugins that do not run return null. */
    default Object execute(Map properties) {
        return null;
    }

    /** Label shown in the builder; the platform resolves it through the message bundles. */
    default String getI18nLabel() {
        return getName();
    }
}
