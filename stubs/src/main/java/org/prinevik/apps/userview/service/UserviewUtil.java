// Stand-in for the platform core's userview utility: renders a console page (the stand-in's FreeMarker form of it) with a model.
package org.prinevik.apps.userview.service;

import java.util.Map;

import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.plugin.base.PluginManager;

public class UserviewUtil {

    /** Renders the page at the platform's JSP path; the stand-in keeps each page as standin/jsp/PATH.ftl. */
    public static String renderJspAsString(String path, Map<String, Object> model) {
        return new PluginManager().getPluginFreeMarkerTemplate(model, UserviewUtil.class.getName(), "/standin/jsp/" + path + ".ftl", null);
    }

    /** The menu's page as the userview shows it (the stand-in keeps no cache of it). */
    public static String getUserviewMenuHtml(UserviewMenu menu) {
        return menu.getRenderPage();
    }

    /** The menu's page rendered afresh, as the builder shows it. */
    public static String getUserviewMenuHtmlWithoutCache(UserviewMenu menu) {
        return menu.getRenderPage();
    }
}
