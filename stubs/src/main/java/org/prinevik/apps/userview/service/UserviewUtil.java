// Stand-in for the platform core's userview utility: renders a console page (the stand-in's FreeMarker form of it) with a model.
package org.prinevik.apps.userview.service;

import java.util.Map;

import org.prinevik.plugin.base.PluginManager;

public class UserviewUtil {

    /** Renders the page at the platform's JSP path; the stand-in keeps each page as standin/jsp/PATH.ftl. */
    public static String renderJspAsString(String path, Map<String, Object> model) {
        return new PluginManager().getPluginFreeMarkerTemplate(model, UserviewUtil.class.getName(), "/standin/jsp/" + path + ".ftl", null);
    }

    /** The HTML of a menu's page: what the menu renders, in the menu's content element. */
    public static String getUserviewMenuHtml(org.prinevik.apps.userview.model.UserviewMenu menu) {
        String content = menu.getRenderPage();
        return "<div class=\"userview-body-content\">" + (content != null ? content : "") + "</div>";
    }
}
