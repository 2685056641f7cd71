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

    /** The directory manager class that overrides the configured one: the setting wflow.directoryManager, or null. */
    public static String getOverriddenDirectoryManagerClassName() {
        String className = System.getProperty("wflow.directoryManager");
        return (className != null && !className.isEmpty()) ? className : null;
    }

    public static boolean isOverridden() {
        return getOverriddenDirectoryManagerClassName() != null;
    }

    /** The user's first and last name, separated by a space. */
    public static String getUserFullName(org.prinevik.directory.model.User user) {
        String first = user.getFirstName() != null ? user.getFirstName() : "";
        String last = user.getLastName() != null ? user.getLastName() : "";
        return (first + " " + last).trim();
    }
}
