/*
 * Renders a userview page where each configured permission key is granted either to a list of
 * usernames or to a permission plugin, and serves the requests that edit those grants. Each grant
 * lives in an app environment variable named by the PERMISSION_ prefix plus the key with dots
 * turned into underscores. Its value is either a semicolon-separated username list or a JSON
 * object naming a plugin. getRenderPage builds the template model and signs the page context into
 * a nonce embedded in the service URL, and webService must rebuild the same values to verify that
 * nonce before reading or writing any variable. PermissionMenuController reads the same variables
 * to decide access.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.dao.EnvironmentVariableDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.EnvironmentVariable;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.userview.model.PwaOfflineReadonly;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.apps.userview.service.UserviewUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.util.ClassUtils;

public class PermissionMenu extends UserviewMenu implements PluginWebSupport, PwaOfflineReadonly {
    /**
     * Turned on by webService before the plugin config form is rendered, so that
     * pe.getPropertyOptions() there returns the web-service property definition.
     */
    private boolean isWebService = false;
    /**
     * Shared with PermissionMenuController. A variable id is this prefix plus the permission key
     * with each "." replaced by "_".
     */
    public static String PERMISSION_MENU_PREFIX = "PERMISSION_";    
    
    @Override
    public String getName() {
        return "Permission Menu";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }
    
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }
    
    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.PermissionMenu.pluginLabel", getClassName(), null);
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.PermissionMenu.pluginDesc", getClassName(), null);
    }

    @Override
    public String getPropertyOptions() {
        if (isWebService) {
            return AppUtil.readPluginResource(getClassName(), "/properties/userview/permissionMenuWebService.json", null, true, null);
        }
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/permissionMenu.json", null, true, null);
    }
    
    @Override
    public String getCategory() {
        return "Enterprise";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-user-lock\"></i>";
    }
    
    @Override
    public boolean isHomePageSupported() {
        return true;
    }
	
    @Override
    public String getDecoratedMenu() {
        return null;
    }

    @Override
    public String getRenderPage() {
        // Raw map handed to the FreeMarker template, which reads the keys put below.
        Map model = new HashMap();
        model.put("request", getRequestParameters());
        model.put("element", this);        
        
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        
        Map<String, Map<String, String>> permissionCat = new LinkedHashMap<>();
        Map<String, String> permissionValue = new HashMap<>();
        
        // Any casing of "true" turns on plugin mode. This flag decides the storage form for every
        // key: plugin JSON when on, a username list when off.
        boolean isAdminPluginEnabled = "true".equalsIgnoreCase(getPropertyString("usePlugin"));
            
        model.put("pluginEnabled", isAdminPluginEnabled);
        
        if (isAdminPluginEnabled) {
            Map<String, String> pluginList = new HashMap<>();
            try {                
                // Collects every plugin of the UserviewPermission type, keyed by its user class
                // name (ClassUtils.getUserClass unwraps a CGLIB subclass) with its translated
                // label. Any failure here leaves the map empty rather than failing the page.
                Collection<Plugin> plugins = pluginManager.list(Class.forName("org.prinevik.apps.userview.model.UserviewPermission"));
                
                if (plugins != null && !plugins.isEmpty()) {
                    for (Plugin p : plugins) {
                        pluginList.put(ClassUtils.getUserClass(p).getName(), p.getI18nLabel());
                    }
                }
            } catch (Exception e) {}
            model.put("references", pluginList);
        }
        
        // Admin rights count only in plugin mode, so without usePlugin this is false for everyone.
        // The value is bound into the nonce and sent as _a.
        boolean isAdmin = isAdminPluginEnabled && (WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN") || WorkflowUtil.isCurrentUserInRole("ROLE_APP_CREATOR") || WorkflowUtil.isCurrentUserInRole("ROLE_SYSTEM_MANAGER"));
        model.put("isAdmin", isAdmin);

        // render permissions UI

        Object[] permissionsObj = null;
        // Each entry is a map with key, label and category, and all three must be present because
        // toString is called on each. Categories keep their order of first appearance through the
        // LinkedHashMap, and a repeated key inside a category overwrites the earlier label.
        if (getProperty("permissions") instanceof Object[]) {
            permissionsObj = (Object[]) getProperty("permissions");

            for (Object permissionItem : permissionsObj) {
                Map mapping = (HashMap) permissionItem;
                String pkey = mapping.get("key").toString();
                String label = mapping.get("label").toString();
                String category = mapping.get("category").toString();

                Map<String, String> permissions = permissionCat.get(category);
                if (permissions == null) {
                    permissions = new LinkedHashMap<>();
                    permissionCat.put(category, permissions);
                }

                permissions.put(pkey, label);

                // For example, key "sales.edit" gives the variable id "PERMISSION_sales_edit".
                // escapeRegex makes the dot match literally instead of any character.
                String permissionkey = PERMISSION_MENU_PREFIX + pkey.replaceAll(StringUtil.escapeRegex("."), "_");
                EnvironmentVariable ev = environmentVariableDao.loadById(permissionkey, appDef);
                
                if (ev != null && ev.getValue() != null && !ev.getValue().isEmpty()) {
                    String evValue = ev.getValue();
                    
                    // A stored value that does not fit the current mode is deleted during
                    // rendering. Plugin mode keeps only JSON objects and user mode keeps only
                    // plain lists, so switching usePlugin discards grants of the other form.
                    if (isAdminPluginEnabled) {
                        if (evValue.startsWith("{") && evValue.endsWith("}")) {
                            // Skips the 13 characters of "className":" and cuts at the next quote.
                            // For {"className":"a.B","properties":{}} this yields a.B, which the
                            // template receives as the selected plugin.
                            String pluginName = evValue.substring(evValue.indexOf("\"className\"") + 13);
                            pluginName = pluginName.substring(0, pluginName.indexOf("\""));
                            
                            permissionValue.put(pkey, pluginName);
                        } else {
                            environmentVariableDao.delete(permissionkey, appDef);
                        }
                    } else {
                        if (evValue.startsWith("{") && evValue.endsWith("}")) {
                            environmentVariableDao.delete(permissionkey, appDef);
                        } else {
                            permissionValue.put(pkey, evValue);
                        }
                    }
                }
            }

            // Both maps reach the template only when a permissions array is configured.
            model.put("permissionsCatgory", permissionCat);
            model.put("permissionsValue", permissionValue);
        }
        
        // setup button URL
        String userviewId = getUserview().getPropertyString("id");
        // A null key becomes "" so the nonce input and the URL use the same value that webService
        // will read back.
        String key = (getKey() != null) ? getKey() : "";

        // customId wins over the generated id whenever it holds non-blank text.
        String menuId = getPropertyString("customId");
        if(menuId == null || menuId.trim().isEmpty()) {
            menuId = getPropertyString("id");
        }

        // Signs the app, version, userview, key, menu and both flags in this exact order.
        // webService rebuilds the array from request parameters in the same order, so changing
        // either list or any parameter name makes every request fail with 403.
        String nonce = SecurityUtil.generateNonce(new String[]{"PermissionMenu", appDef.getId(), appDef.getVersion().toString(), userviewId, key, menuId, Boolean.toString(isAdminPluginEnabled), Boolean.toString(isAdmin)}, 3);
        try {
            // Encoded because it is placed raw in the query string. If encoding fails, the
            // unencoded nonce is used.
            nonce = URLEncoder.encode(nonce, "UTF-8");
        } catch (Exception e) {
            // ignore
        }

        model.put("nonce", nonce);

        // userviewId, menuId, key, enableAdminPlugin and _a travel back to webService for nonce
        // verification. The action and id parameters are not part of this URL, so the nonce does
        // not cover them.
        String submissionUrl = "/web/json/app/" + appDef.getId() + "/" + appDef.getVersion() + "/plugin/org.prinevik.plugin.enterprise.PermissionMenu/service?userviewId=" + userviewId + "&menuId=" + menuId + "&key=" + key + "&_nonce=" + nonce + "&enableAdminPlugin=" + Boolean.toString(isAdminPluginEnabled) + "&_a=" + Boolean.toString(isAdmin);
        model.put("submissionUrl", submissionUrl);

        String theme = WorkflowUtil.getSystemSetupValue("systemTheme");
        model.put("theme", theme);
        
        return pluginManager.getPluginFreeMarkerTemplate(model, this.getClass().getName(), "/templates/permissionMenu.ftl", null);
    }
    
    /**
     * Dispatches on action. "config" with enableAdminPlugin "true" edits a plugin grant, and
     * "config" otherwise edits the username list. A POST "removeUser" drops one username, and
     * anything else answers 204. Every branch works on the variable for the id parameter and runs
     * only after the nonce check passes.
     */
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action");
        String enableAdminPlugin = request.getParameter("enableAdminPlugin");

        String id = request.getParameter("id");
        String permissionkey = PERMISSION_MENU_PREFIX + id.replaceAll(StringUtil.escapeRegex("."), "_");
       
        try {
            String userviewId = request.getParameter("userviewId");
            String key = request.getParameter("key");
            String menuId = request.getParameter("menuId");

            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            
            String nonce = request.getParameter("_nonce");
            
            // Answers 403 when any signed value differs from what getRenderPage bound, including a
            // flipped enableAdminPlugin or _a flag.
            if (!SecurityUtil.verifyNonce(nonce, new String[]{"PermissionMenu", appDef.getAppId(), appDef.getVersion().toString(), userviewId, key, menuId, request.getParameter("enableAdminPlugin"), request.getParameter("_a")})) {            
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            
            EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
            // Loaded once and reused by every branch below. Null means no grant is stored yet for
            // this key.
            EnvironmentVariable ev = environmentVariableDao.loadById(permissionkey, appDef);
            
            if ("config".equals(action)) {
                if ("true".equals(enableAdminPlugin)) {
                    // Only an admin, as bound into the nonce, may assign a permission plugin.
                    if (!"true".equals(request.getParameter("_a"))) {
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    isWebService = true;
                    String submit = request.getParameter("submit");

                    // A POST with submit=true saves. Any other request renders the config form,
                    // whose action URL adds submit=true.
                    if ("post".equalsIgnoreCase(request.getMethod()) && "true".equals(submit)) {
                        String pluginProperties = request.getParameter("pluginProperties");
                        
                        // Only a value shaped like a JSON object is stored. Otherwise nothing is
                        // saved, but the parent page still reloads.
                        if (pluginProperties != null && pluginProperties.startsWith("{") && pluginProperties.endsWith("}")) {
                            if (ev == null) {
                                ev = new EnvironmentVariable();
                                ev.setId(permissionkey);
                                ev.setAppDefinition(appDef);
                                ev.setValue(pluginProperties);
                                // Remarks record where the grant was made, as "userviewId:menuId".
                                ev.setRemarks(userviewId + ":" + menuId);
                            
                                environmentVariableDao.add(ev);
                            } else {
                                // For an existing variable, the new JSON is passed through
                                // propertiesJsonStoreProcessing together with the stored value
                                // before it replaces that value.
                                pluginProperties = PropertyUtil.propertiesJsonStoreProcessing(ev.getValue(), pluginProperties);
                                ev.setValue(pluginProperties);
                            
                                environmentVariableDao.update(ev);
                            }
                        }
                        
                        // Reloads the parent page so the menu re-renders with the saved grant.
                        write("<script>parent.location.reload(true);</script>", response);
                    } else {
                        Map<String, Object> modelMap = new HashMap<>();

                        if (ev != null) {
                            String value = ev.getValue();

                            // A stored username list or an empty value is deleted before the
                            // plugin form is shown, so the form opens without properties.
                            if (ev.getValue() == null || ev.getValue().isEmpty() || !value.startsWith("{") || !value.endsWith("}")) {
                                environmentVariableDao.delete(permissionkey, appDef);
                            } else {
                                modelMap.put("properties", PropertyUtil.propertiesJsonLoadProcessing(value));
                            }
                        }

                        PropertyEditable pe = this;
                        modelMap.put("propertyEditable", pe);
                        modelMap.put("propertiesDefinition", PropertyUtil.injectHelpLink(getHelpLink(), pe.getPropertyOptions()));
                        modelMap.put("plugin", this);

                        // The form posts back to the same query plus submit=true and the original
                        // nonce, so the save request passes the same check.
                        String url = "?" + StringUtil.decodeURL(request.getQueryString()) + "&submit=true";
                        url = StringUtil.addParamsToUrl(url, "_nonce", nonce);
                        modelMap.put("actionUrl", url);
                        modelMap.put("title", request.getParameter("label"));
                        modelMap.put("includeUserviewThemeCSS", "false");
                        modelMap.put("theme", "true");

                        // Renders the platform's plugin configuration page. fixMissingLabel then
                        // resolves labels it could not translate.
                        String content = UserviewUtil.renderJspAsString("console/plugin/pluginConfig.jsp", modelMap);
                        write(fixMissingLabel(content), response);
                    }
                } else {
                    String submit = request.getParameter("submit");

                    if ("post".equalsIgnoreCase(request.getMethod()) && "true".equals(submit)) {
                        String[] values = request.getParameterValues("values[]");

                        // An empty selection saves nothing but still returns the parent reply.
                        if (values != null && values.length > 0) {
                            boolean isAdd = false;
                            Set<String> usernames = new HashSet<>();
                            
                            if (ev == null) {
                                ev = new EnvironmentVariable();
                                ev.setId(permissionkey);
                                ev.setAppDefinition(appDef);
                                ev.setRemarks(userviewId + ":" + menuId);
                                
                                isAdd = true;
                            } else if (ev.getValue() != null && (!ev.getValue().startsWith("{") || !ev.getValue().endsWith("}"))) {
                                usernames.addAll(Arrays.asList(ev.getValue().split(";")));
                            }
                            
                            // The set merges old and new names without duplicates and drops the ""
                            // that empty splits leave. For stored "amy;bob" plus selected bob and
                            // cal, the result holds amy, bob and cal, joined with ";" in HashSet
                            // order rather than insertion order.
                            usernames.addAll(Arrays.asList(values));
                            usernames.remove("");
                            
                            ev.setValue(StringUtils.join(usernames, ";"));
                            
                            if (isAdd) {
                                environmentVariableDao.add(ev);
                            } else {
                                environmentVariableDao.update(ev);
                            }
                        }

                        write("{\"parent\":\"true\"}", response);
                    } else {
                        Map<String, Object> modelMap = new HashMap<>();

                        String url = "?" + StringUtil.decodeURL(request.getQueryString()) + "&submit=true";
                        url = StringUtil.addParamsToUrl(url, "_nonce", nonce);

                        // The user picker is a datalist built from a bundled JSON definition. The
                        // same JSON, escaped for JavaScript, goes to the page beside the built
                        // DataList, which is switched to multiple selection.
                        String json = AppUtil.readPluginResource(this.getClass().getName(), "/properties/userview/permissionMenuUserList.json", null, true, null);
                        String escapedJson = StringEscapeUtils.escapeJavaScript(json);
                            
                        DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
                        DataList dataList = dataListService.fromJson(json);
                        dataList.setSelectionType("multiple");

                        modelMap.put("id", "permissionMenu");
                        modelMap.put("json", escapedJson);
                        modelMap.put("dataList", dataList);
                        modelMap.put("submitUrl", url);
                        modelMap.put("buttonLabel", ResourceBundleUtil.getMessage("userview.permissionMenu.addUser"));

                        String content = UserviewUtil.renderJspAsString("dbuilder/embedDatalist.jsp", modelMap);
                        write(fixMissingLabel(content), response);
                    }
                }
            } else if ("removeUser".equals(action) && "post".equalsIgnoreCase(request.getMethod())) {
                // Reached only for POST requests. A GET removeUser falls through to the 204
                // branch.
                String username = request.getParameter("username");
                
                if (ev != null && ev.getValue() != null && !ev.getValue().isEmpty()) {
                    String value = ev.getValue();
                    // Plugin grants stored as JSON are left untouched, and the reply still reports
                    // success.
                    if (!value.startsWith("{") || !value.endsWith("}")) {
                        Collection<String> usernames = new ArrayList<>(Arrays.asList(value.split(";")));
                        // ArrayList.remove deletes only the first matching entry, so a name stored
                        // twice keeps one copy.
                        usernames.remove(username);
                        ev.setValue(StringUtils.join(usernames, ";"));
                        environmentVariableDao.update(ev);
                    }
                }

                write("{\"success\":\"true\"}", response);
            } else {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
        } catch (Exception e) {
            // Any failure after the id is read, such as a DAO error, ends as 204 with no body.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }  
	
    /**
     * Sets text/html for every reply, including the JSON ones, then writes the string to the
     * response writer.
     */
    protected void write(String content, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        writer.write(content);
    }
    
    /**
     * Turns the "???" missing-message markers into "@@" so processPluginTranslation handles them
     * with this plugin's class, then turns any "@@" left back into "???". Any "@@" already in the
     * content also ends up as "???".
     */
    protected String fixMissingLabel(String content) {
        content = content.replaceAll(StringUtil.escapeRegex("???"), StringUtil.escapeRegex("@@"));
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        content = pluginManager.processPluginTranslation(content, getClassName(), null);
        content = content.replaceAll(StringUtil.escapeRegex("@@"), StringUtil.escapeRegex("???"));
        return content;
    }
}
