/*
 * Provides the builder plugin for page themes: it describes the builder to the platform, produces
 * the starting JSON for a new theme, and answers the builder page's AJAX calls through webService.
 * New themes either copy another theme's JSON with its identity fields swapped or fill the
 * defaultDefinition.json template from the theme's default properties. webService lets only admins
 * through, then sends back a stored theme's JSON, one component rendered as a standalone HTML
 * page, or a JSON palette of every component plus the theme. All of these reach the builder theme
 * and the component plugins through the two static lookups at the end, which query the plugin
 * manager on every call.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.CustomBuilder;
import org.prinevik.apps.app.model.CustomBuilderAbstract;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewV5Theme;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.HiddenPlugin;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Userview Theme v5 builder that allow user to arrange the components(menu,header...etc) in a page.
 */
public class ThemeBuilder extends CustomBuilderAbstract implements CustomBuilder, PluginWebSupport {
    /**
     * Id of a placeholder userview, offered on the create page when the current app has no
     * userviews or there is no current app, so the userview choice is never empty.
     */
    public static final String THEME_PREVIEW_USERVIEW_ID = "_theme_preview_";

    @Override
    public String getName() {
        return "ThemeBuilder";
    }

    @Override
    public String getObjectName() {
        return "theme";
    }

    @Override
    public String getVersion() {
        return "9.0-SNAPSHOT";
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("themeBuilder.description", getClassName(), null);
    }

    @Override
    public String getIcon() {
        return "zmdi zmdi-format-color-fill";
    }

    @Override
    public String getColor() {
        return "#009688";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("themeBuilder.label", getClassName(), null);
    }

    @Override
    public String getObjectLabel() {
        return AppPluginUtil.getMessage("themeBuilder.label", getClassName(), null);
    }

    @Override
    public String getIdPrefix() {
        return "theme_";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/theme/setting.json", null, true, null);
    }

    @Override
    public String getBuilderConfig() {
        return AppUtil.readPluginResource(getClassName(), "/properties/theme/theme_builder.json", null, false, null);
    }

    @Override
    public String getBuilderJS(String contextPath, String buildNumber) {
        // The script URL is made from the context path and this class's name, for example
        // "/ctx/plugin/" + class name + "/theme/base/themebuilder.js"; the build number is not
        // added to it.
        return "<script type=\"text/javascript\" src=\"" + contextPath + "/plugin/" + getClassName() + "/theme/base/themebuilder.js\"></script>";
    }

    @Override
    public String getBuilderCSS(String contextPath, String buildNumber) {
        return "<link href=\"" + contextPath + "/plugin/" + getClassName() + "/theme/base/themebuilder.css\" "
                + "rel=\"stylesheet\" type=\"text/css\" />";
    }

    @Override
    public String getBuilderHTML(BuilderDefinition def, String json, HttpServletRequest request, HttpServletResponse response) {
        return "";
    }

    @Override
    public void builderPreview(String json, HttpServletRequest request, HttpServletResponse response) {
    }

    @Override
    public String getCreateNewPageHtml() {
        // Builds the "create new theme" form: it collects the app's userview definitions sorted on
        // name, puts them into a model with the app id and context path, and renders
        // createNewTheme.ftl through the plugin manager.
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        Collection<UserviewDefinition> userviewDefinitionList = null;
        UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
        if (appDef != null) {
            userviewDefinitionList = userviewDefinitionDao.getUserviewDefinitionList(null, appDef, "name", false, 0, null);
        } else {
            userviewDefinitionList = new ArrayList();
        }

        // A null or empty list is swapped for a one-item list holding a definition whose only
        // field set is the placeholder id.
        if (userviewDefinitionList == null || userviewDefinitionList.isEmpty()) {
            UserviewDefinition dummy = new UserviewDefinition();
            dummy.setId(THEME_PREVIEW_USERVIEW_ID);
            userviewDefinitionList = new ArrayList();
            userviewDefinitionList.add(dummy);
        }

        String contextPath = AppUtil.getRequestContextPath();

        Map model = new HashMap();
        // When no app is current, appId is put into the model as null.
        model.put("appId", appDef != null ? appDef.getAppId() : null);
        model.put("contextPath", contextPath);
        model.put("userviewOption", userviewDefinitionList);

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, this.getClass().getName(), "/resources/theme/templates/createNewTheme.ftl", null);
    }

    @Override
    public String createNewJSON(String id, String name, String description, BuilderDefinition copyDef) {
        // The request is read here for the userviewId parameter, which the caller is expected to
        // send with the create form.
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        String json = "";

        // With a definition to copy from, its JSON is parsed and only id, name, description and
        // userviewId inside "properties" are replaced; every other property is kept as it was.
        if (copyDef != null) {
            //copy from existing theme
            String copyJson = copyDef.getJson();
            try {
                JSONObject obj = new JSONObject(copyJson);
                // When the copied JSON has no "properties" object, it is written back unchanged,
                // keeping the source theme's id and name.
                if (!obj.isNull("properties")) {
                    JSONObject objProperty = obj.getJSONObject("properties");
                    objProperty.put("id", id);
                    objProperty.put("name", name);
                    objProperty.put("description", description);
                    objProperty.put("userviewId", SecurityUtil.validateStringInput(request.getParameter("userviewId")));
                }
                json = obj.toString();
            } catch (JSONException e) {
                // On a parse failure the error is logged and the method returns the empty string
                // it started with.
                LogUtil.error(getClassName(), e, "");
            }
        } else {
            //Init new Theme
            UserviewV5Theme theme = getBuilderTheme();
            // A new theme starts from the builder theme's default property values, and its class
            // name is the theme's class name plus "." plus the new id, e.g. "X.theme_1" for theme
            // class X and id theme_1.
            String defaultValue = PropertyUtil.getDefaultPropertyValues(theme.getPropertyOptions());
            String className = theme.getClassName() + "." + id;

            // The six values are passed in this order (id, name, description, userviewId, class
            // name, defaults), and the positions in defaultDefinition.json must follow the same
            // order.
            json = AppUtil.readPluginResource(getClassName(), "/properties/theme/defaultDefinition.json",
                    new String[]{id, name, description, request.getParameter("userviewId"), className, defaultValue}, true, null);

        }
        return json;
    }

    @Override
    public Object getBuilderResult(String json, Map<String, Object> config) {
        return null;
    }

    @Override
    public String getResourceBundlePath() {
        return null;
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Every action needs ROLE_ADMIN; anyone else gets a 401 and nothing is read from the
        // request.
        if (!WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN")) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // A missing or unrecognised _action falls through to the component list, so that list is
        // the default response.
        String action = request.getParameter("_action");
        if ("loadThemeProperties".equals(action)) {
            loadThemeProperties(request, response);
        } else if ("loadComponentView".equals(action)) {
            String fontFamily = request.getParameter("_fontFamily");
            String googleFontAPIKey = request.getParameter("_googleFontAPIKey");
            String className = request.getParameter("_component");
            loadComponentView(className, response, request, fontFamily, googleFontAPIKey);
        } else {
            loadThemeAndComponents(response);
        }
    }

    private void loadThemeProperties(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The definition is looked up by _id inside the current app only, and its JSON is written
        // out as stored.
        String id = request.getParameter("_id");
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();

        BuilderDefinitionDao dao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        BuilderDefinition def = dao.loadById(id, appDef);
        // When no definition matches, the response is left with an empty body and no error status.
        if (def != null) {
            response.getWriter().write(def.getJson());
        }
    }

    private void loadThemeAndComponents(HttpServletResponse response) {
        try {
            // Component options come first and the theme option is appended last, so the client
            // sees the theme as the final array element.
            JSONArray jsonArray = new JSONArray();

            for (themeComponent component : getComponents()) {
                jsonArray.put(createElementOption(component));
            }
            jsonArray.put(createThemeOption(getBuilderTheme()));

            // The array is written only after every option has been built, so a failure while
            // building leaves the response empty rather than half-written.
            jsonArray.write(response.getWriter());
        } catch (Exception ex) {
            // Any failure is only logged; the client gets no error status.
            LogUtil.error(getClass().getName(), ex, "Get available theme element plugin error!");
        }
    }

    private void loadComponentView(String className, HttpServletResponse response, HttpServletRequest request, String fontFamily, String googleFontAPIKey) throws IOException {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        // Every installed component plugin is listed, and the matching one is chosen below by its
        // exact runtime class name.
        Collection<Plugin> pluginList = pluginManager.list(themeComponent.class);

        UserviewV5Theme theme = getBuilderTheme();
        // These flags are handed to the theme so that getJsCssLib can produce the script and style
        // tags for a single-component page in the requested font.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("isComponentView", "true");
        data.put("componentClassName", className);
        data.put("context_path", request.getContextPath());
        data.put("fontFamily", fontFamily);
        data.put("googeleFontAPIKey", googleFontAPIKey);

        String header = theme.getJsCssLib(data);

        // Content type and encoding are set before the first getWriter call, which is what lets
        // the servlet container apply UTF-8 to the writer.
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");

        for (Plugin plugin : pluginList) {
            themeComponent themeElement = (themeComponent) plugin;
            // The first plugin whose class name equals the _component parameter is rendered inside
            // a minimal HTML page headed by the theme's libraries; the method returns right after,
            // so only one component is ever written.
            if (themeElement.getClass().getName().equals(className)) {
                String renderedHtml = themeElement.render();
                StringBuilder fullHtml = new StringBuilder();
                fullHtml.append("<html><head>").append(header).append("</head><body>").append(renderedHtml).append("</body></html>");
                response.getWriter().write(fullHtml.toString());
                return;
            }
        }

        // Report that no component plugin matches the requested class name
        response.getWriter().write("<html><body><p>No matching plugin found</p></body></html>");
    }

    /**
     * Describes the theme itself as a palette entry: an empty icon, the fixed category
     * "tbuilder.theme", never hidden, and no prefix. Every value is a string, so propertyOptions
     * reaches the client as a JSON string and not a nested object.
     */
    private JSONObject createThemeOption(UserviewV5Theme theme) throws JSONException {
        Map<String, String> option = new HashMap<String, String>();
        option.put("className", theme.getClassName());
        option.put("icon", "");
        option.put("label", theme.getLabel());
        option.put("category", "tbuilder.theme");
        option.put("propertyOptions", theme.getPropertyOptions());
        option.put("defaultProperties", PropertyUtil.getDefaultPropertyValues(theme.getPropertyOptions()));
        option.put("isHidden", "false");

        return new JSONObject(option);
    }

    /**
     * Describes one component as a palette entry; defaultProperties is worked out from the same
     * property options JSON that is sent alongside it.
     */
    private JSONObject createElementOption(themeComponent element) throws JSONException {
        Map<String, String> option = new HashMap<String, String>();
        option.put("className", element.getClassName());
        option.put("label", element.getLabel());
        option.put("category", element.getCategory());
        option.put("propertyOptions", element.getPropertyOptions());
        option.put("defaultProperties", PropertyUtil.getDefaultPropertyValues(element.getPropertyOptions()));
        // A component is marked hidden only when it implements the HiddenPlugin marker interface,
        // giving "true" or "false" as text.
        option.put("isHidden", Boolean.toString(element instanceof HiddenPlugin));
        option.put("prefix", element.getPrefix());

        return new JSONObject(option);
    }

    /**
     * Fetches the fixed BuilderTheme plugin by class name and casts it, so that plugin must be
     * installed and be a UserviewV5Theme.
     */
    public static UserviewV5Theme getBuilderTheme() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return (UserviewV5Theme) pluginManager.getPlugin("org.prinevik.plugin.enterprise.BuilderTheme");
    }

    /**
     * Returns a fresh list on every call, holding only the listed plugins that really are theme
     * components.
     */
    public static Collection<themeComponent> getComponents() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Collection<themeComponent> list = new ArrayList<themeComponent>();

        Collection<Plugin> pluginList = pluginManager.list(themeComponent.class);
        for (Plugin plugin : pluginList) {
            if (plugin instanceof themeComponent) {
                list.add((themeComponent) plugin);
            }
        }
        return list;
    }

}
