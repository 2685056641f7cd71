// Stand-in for the platform core's userview theme type (version 5 themes).
package org.prinevik.apps.userview.model;

import java.util.Map;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class UserviewV5Theme extends ExtDefaultPlugin {

    /** The theme's JavaScript and CSS for a page's head, for the page data given (context_path, ...). */
    public abstract String getJsCssLib(Map<String, Object> data);
}
