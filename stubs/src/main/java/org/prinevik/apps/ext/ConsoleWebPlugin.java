// Stand-in for the platform core: the console's web plugin, which the platform's console serves; a plain plugin here.
package org.prinevik.apps.ext;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public class ConsoleWebPlugin extends ExtDefaultPlugin {

    public String getName() {
        return "Console Web Plugin";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "The platform console's web plugin";
    }
}
