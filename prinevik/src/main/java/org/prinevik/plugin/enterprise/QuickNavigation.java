/*
 * Renders a navigation tile component, either as a responsive grid of tiles filled from an HTML
 * template or, outside grid mode, through the parent tile rendering wrapped in a container. In
 * grid mode each map in the gridItem array becomes one tile, and its link is resolved by getValue
 * through getUrl, getMenuUrl and processMenuLink from a literal URL or a userview menu reference.
 * Column widths, breakpoints and gutters become CSS appended to the component's style tag.
 * webService serves the template editor script with the bundled templates embedded.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.Userview;
import org.prinevik.apps.userview.model.UserviewCategory;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;

public class QuickNavigation extends InformationTileComponent{

    @Override
    public String getName() {
        return "QuickNavigation";
    }

    @Override
    public String getVersion() {
        return "8.0.0";
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/userview/" + getName() + ".json", null, true, "messages/QuickNavigation");
    }
    
    @Override
    public String getBuilderJavaScriptTemplate() {
        return "{'dragHtml' : '<div data-pc-id=\"27F4_sample\" id=\"pc-27F4_sample\" class=\"container-fluid  QuickNavigation\"><div class=\"row\"><div class=\"col\"><a href=\"#\" style=\"text-decoration: none; color: inherit;\"><ul class=\"list-group\"><div class=\"text-left rounded-lg\"><li style=\"background-color:#fff;\" class=\"list-group-item rounded-5 d-flex justify-content-between align-items-center\"><h5>Learn More</h5><div class=\"rounded-circle d-flex justify-content-center align-items-center mb-2\" style=\"font-size: 24px;width: 60px; height: 60px;background-color:#1677FF;color: #FFFFFF\"><i class=\"fas fa-globe\"></i></div></li></div></ul></a></div></div><style>#pc-27F4_sample > .row > .col {max-width: 25%; flex: 0 0 25%;}#pc-27F4_sample {padding-left:0; padding-right:0;}#pc-27F4_sample > .row {margin-left:-5px; margin-right:-5px;}#pc-27F4_sample > .row > .col {box-sizing: border-box; padding-left:5px; padding-right:5px;}</style></div>'}";
    }

    @Override
    public String getCategory() {
        return "Basic";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-map-marker-alt\"></i>";
    }

    @Override
    public String render(String id, String cssClass, String style, String attr, boolean isBuilder) {
        String html = "";
        
        String tile = getPropertyString("template");
        // Splits off only the first line of the template to check it for the grid marker; the
        // limit of 2 leaves the rest whole in results[1].
        String results[] = tile.split("\\r?\\n", 2);
        boolean isGridAvailable = results[0].matches(".*gridLayout:\\s*true.*");
        
        // Grid mode needs both the first-line marker (gridLayout: true, any spacing) and the
        // layout property set to grid; otherwise the else branch delegates to the parent renderer.
        if(isGridAvailable && "grid".equals(getPropertyString("layout"))) {
            this.setProperty("contextPath", WorkflowUtil.getHttpServletRequest().getContextPath());
            // Drops the first HTML comment on a single line, since the dot does not cross newlines
            // and .*? stops at the first -->, then one empty comment if present.
            tile = tile.replaceFirst("<!--.*?-->", "");
            tile = tile.replaceFirst("<!---->", "");
            
            // With no {{link placeholder but a configured link, a full-size anchor with the title
            // and link is inserted before the template's last closing div, because the greedy (?s)
            // group captures everything up to that final </div>.
            if (!tile.contains("{{link") && !getPropertyString("link").isEmpty()) {
                tile = tile.replaceFirst("(?s)([\\s\\S]*)<\\/div>", "$1"+StringUtil.escapeRegex("<a class=\"stretched-link\" title=\"" + getPropertyString("title")+"\" href=\"" + getPropertyString("link") + "\"></a></div>"));
            }
            
            if (getProperty("gridItem") != null) {
                // Each map is one tile; missing width and height keys are copied in from the
                // component-level properties, writing into the stored maps themselves, before the
                // template is filled with that map.
                Map[] gridItems = (Map[])getProperty("gridItem");
                for (int i = 0; i < gridItems.length; i++) {
                    if (!gridItems[i].containsKey("width")) {
                        gridItems[i].put("width", getPropertyString("width"));
                    }
                    if (!gridItems[i].containsKey("height")) {
                        gridItems[i].put("height", getPropertyString("height"));
                    }
                    
                    html += "<div class=\"col\">" + fillVariables(tile, gridItems[i], isBuilder) + "</div>";
                }
            } else if (isBuilder) {
                html += "<div class=\"col\">" + fillVariables(tile, null, isBuilder) + "</div>";
            }
            
            // Column width comes from desktopCols, e.g. 25% gives max-width: 25%; flex: 0 0 25%,
            // four tiles per row; tablet and mobile values, when set, override it at 991px and
            // 767px wide and below.
            String columnsStyle = "#" + id + " > .row > .col {max-width: " + getPropertyString("desktopCols") + "; flex: 0 0 " + getPropertyString("desktopCols") + ";}";
            if (!getPropertyString("tabletCols").isEmpty()) {
                columnsStyle += "@media (max-width: 991px) {#" + id + " > .row > .col {max-width: " + getPropertyString("tabletCols") + "; flex: 0 0 " + getPropertyString("tabletCols") + ";}}";
            }
            if (!getPropertyString("mobileCols").isEmpty()) {
                columnsStyle += "@media (max-width: 767px) {#" + id + " > .row > .col {max-width: " + getPropertyString("mobileCols") + "; flex: 0 0 " + getPropertyString("mobileCols") + ";}}";
            }
            
            // The gutter becomes equal padding on each column plus a matching negative margin on
            // the row, so outer tile edges stay flush: gutter 5px gives row margins of -5px and
            // column padding of 5px per side.
            if (!getPropertyString("gutter").isEmpty()) {
                String g = getPropertyString("gutter");
                columnsStyle += "#" + id + " {padding-left:0; padding-right:0;}";
                columnsStyle += "#" + id + " > .row {margin-left:-" + g + "; margin-right:-" + g + ";}";
                columnsStyle += "#" + id + " > .row > .col {box-sizing: border-box; padding-left:" + g + "; padding-right:" + g + ";}";
            }
            
            // With no style supplied, a uniquely named empty style tag and matching class are
            // created so the column CSS has a place to go.
            if (style.isEmpty()) {
                String styleClass = "builder-style-" + UuidGenerator.getInstance().getUuid();
                cssClass += " " + styleClass;
                style = "<style id=\"" + styleClass + "\"></style>";
            }
            // Assumes style ends with the 8-character </style>, which is cut off, followed by the
            // column rules and the tag again, e.g. <style id="x"></style> becomes <style
            // id="x">rules</style>.
            style = style.substring(0, style.length() - 8) + columnsStyle + "</style>";
            
            html = "<div "+attr+" id=\"" + id + "\" class=\"container-fluid " + cssClass + "\"><div class=\"row\">" + html + "</div>"+style+"</div>";
            
            // Markup containing @@ markers goes through the plugin manager's translation for this
            // class.
            if (html.contains("@@")) {
                PluginManager pluginManager = (PluginManager)AppUtil.getApplicationContext().getBean("pluginManager");
                html = pluginManager.processPluginTranslation(html, getClassName(), null);
            } 
        } else {
            html+="<div class='container-fluid QuickNavigation-Container'>\n";
            html+=super.render(id, cssClass, style, attr, isBuilder);
            html+="\n </div>";
        }
        
        return html;
    }

    @Override
    public String getValue(String key, Map properties, boolean isBuilder) {
        // A null map means the component's own properties; for the link key that map's link entry
        // is overwritten with the resolved URL before the parent looks the value up.
        if (properties == null) {
            properties = getProperties();
        }

        if (key.equals("link")) {
            properties.put("link", getUrl(properties));
        }
        return super.getValue(key, properties, isBuilder);
    }
    
    protected String getMenuUrl(String userviewId, String menuId) {
        // Menus in the userview being shown resolve to the raw menu id when the isBuilder
        // parameter is true, otherwise through processMenuLink, which falls back to the menu id.
        if (userviewId.equals(getUserview().getPropertyString("id"))) {
            // return running userview link
            if ("true".equalsIgnoreCase(getRequestParameterString("isBuilder"))) {
                return menuId;
            } else {
                return processMenuLink(getUserview(), menuId, menuId);
            }
        } else {
            // return other userview link

            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            String prefix = "/web/userview/";
            if ("true".equalsIgnoreCase(getRequestParameterString("embed"))) {
                prefix = "/web/embed/userview/";
            }

            // Links to another userview of the current app, e.g. contextPath /ctx, app crm,
            // userview uv, key k, menu home gives /ctx/web/userview/crm/uv/k/home, or uses
            // /web/embed/userview/ in embed mode.
            return getRequestParameterString("contextPath") + prefix + appDef.getAppId() + "/" + userviewId + "/" + getRequestParameterString("key") + "/" + menuId;
        }
    }

    /**
     * Takes the first menu, across all categories, whose effective id matches, using customId when
     * non-blank; only Link class menus count. A matching Link with a URL yields that URL, where
     * script and blank targets add text that closes the surrounding double-quoted href and appends
     * an onclick or target attribute; anything else returns returnValue.
     */
    protected String processMenuLink(Userview uv, String menuId, String returnValue) {
        for (UserviewCategory cat : uv.getCategories()) {
            for (UserviewMenu menu : cat.getMenus()) {
                String mId = menu.getPropertyString("id");
                if (menu.getPropertyString("customId") != null && menu.getPropertyString("customId").trim().length() > 0) {
                    mId = menu.getPropertyString("customId");
                }

                if (mId.equals(menuId) && menu.getClassName().equals("org.prinevik.apps.userview.lib.Link")) {
                    if (menu.getPropertyString("url") != null && menu.getPropertyString("url").length() > 0 && menu.getPropertyString("target").equals("script")) {
                        return "#\" onclick=\"" + menu.getPropertyString("url");
                    } else if (menu.getPropertyString("url") != null && menu.getPropertyString("url").length() > 0 && menu.getPropertyString("target").equals("blank")) {
                        return menu.getPropertyString("url") + "\" target=\"_blank";
                    } else if (menu.getPropertyString("url") != null && menu.getPropertyString("url").length() > 0) {
                        return menu.getPropertyString("url");
                    } else {
                        return returnValue;
                    }
                }
            }
        }

        return returnValue;
    }
    
    protected String getUrl(Map properties) {
        // linkType url returns the link property unchanged; any other type needs both a non-empty
        // userviewId and menuId and yields an empty string without them.
        String type = (String) properties.get("linkType");
        if ("url".equals(type)) {
            return (String) properties.get("link");
        } else {
            String url = "";
            String userviewId = (String) properties.get("userviewId");
            String menuId = (String) properties.get("menuId");
            if (userviewId != null && !userviewId.isEmpty() && menuId != null && !menuId.isEmpty()) {
                url = getMenuUrl(userviewId, menuId);
            }
            return url;
        }
    }
    
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    
        response.addDateHeader("Expires", Long.MAX_VALUE);
        response.addHeader("Cache-Control", "private, max-age="+Long.MAX_VALUE);

        String templatesHtml = AppUtil.readPluginResource(getClassName(), "/templates/QuickNavigationTemplate.html", null, false, null);
        // Templates in the resource file are separated by blank lines; each block is JSON-escaped
        // and quoted, then all are joined with commas and passed as the argument for the editor
        // script resource.
        String templates[] = templatesHtml.split("\\r?\\n\\r?\\n");
        for (int i = 0; i < templates.length; i++) {
            templates[i] = "\"" + StringUtil.escapeString(templates[i], "json", null) + "\"";
        }

        response.getWriter().write(AppUtil.readPluginResource(getClassName(), "/resources/js/templateEditor.js", new Object[]{StringUtils.join(templates, ", ")}, false, null));


    }

}
