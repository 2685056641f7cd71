// Stand-in for the platform core's directory utility.
package org.prinevik.directory.model.service;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

public class DirectoryUtil {

    /** The registered user security plugin, or null when none is installed. */
    public static UserSecurity getUserSecurity() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        for (Plugin plugin : pluginManager.list(UserSecurity.class)) {
            return (UserSecurity) plugin;
        }
        return null;
    }
}
