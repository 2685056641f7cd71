/*
 * Renders a userview page as a grid dashboard of portlets, and works in one of two modes. When the
 * "mode" property is "plugins", getChildren builds child menu plugins from the "plugins" property,
 * and render passes them through renderChildren into the dashboard_ajax template. Otherwise
 * getRenderPage calls getPortlets, which builds portlet maps from the URL portlet settings or from
 * the menus of another userview, and feeds them to the dashboard template. Both paths share
 * getCellHeight to turn pixel heights into grid rows, and getLocalStorageKey to scope the stored
 * layout. getOfflineCacheUrls reuses getPortlets so the portlet URLs can be cached for offline
 * use.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.lib.Link;
import org.prinevik.apps.userview.model.PageComponent;
import org.prinevik.apps.userview.model.PwaOfflineReadonly;
import org.prinevik.apps.userview.model.PwaOfflineResources;
import org.prinevik.apps.userview.model.Userview;
import org.prinevik.apps.userview.model.UserviewCategory;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.apps.userview.service.UserviewService;
import org.prinevik.apps.userview.service.UserviewUtil;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;

public class DashboardMenu extends UserviewMenu implements PwaOfflineResources, PwaOfflineReadonly{

    /**
     * Set once getChildren has built the plugin children, so later calls return the stored
     * children instead of creating new plugin instances.
     */
    private boolean loadedChilds = false;

    public String getName() {
        return "Dashboard";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Convert a userview to a dashboard page.";
    }

    public String getLabel() {
        return "Dashboard";
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getCategory() {
        return "Enterprise";
    }

    public String getIcon() {
         return "<i class=\"fas fa-tachometer-alt\"></i>";
    }
    public String getRenderPage() {

        Map model = new HashMap();
        model.put("request", getRequestParameters());
        model.put("element", this);

        // getPortlets returns null only when the source userview is this same userview or its
        // definition cannot be found, so the template shows an error in those cases; an empty list
        // is not treated as an error here.
        Collection<Map<String, String>> portlets = getPortlets();
        if (portlets != null) {
            model.put("error", false);
            model.put("portlets", portlets);
        } else {
            model.put("error", true);
        }

        // The template uses this key to keep the layout in browser storage, separately for each
        // host, app, userview and user.
        model.put("localStorageKey", getLocalStorageKey());

        PluginManager pluginManager = (PluginManager)AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClass().getName(), "/templates/dashboard.ftl", "message/DashboardMenu");
    }

    public boolean isHomePageSupported() {
        return true;
    }

    public String getDecoratedMenu() {
        return null;
    }


    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/userview/dashboardMenu.json", null, true, "message/DashboardMenu");
    }

    /**
     * With no "userviewId", each row of "urlPortletSetting" becomes one portlet. With one, each
     * menu in the visible categories of that userview becomes a portlet, using a row of
     * "customPortletSetting" whose menuID matches it or else the default size settings. Returns
     * null when that userview cannot be used.
     */
    protected Collection<Map<String,String>> getPortlets(){
        Collection<Map<String,String>> portlets = new ArrayList<Map<String,String>>();

        String userviewId=getPropertyString("userviewId");
        if(userviewId == null || userviewId.isEmpty()) {
            // Converted once and used as the fallback for any row whose own height is blank.
            String height = getCellHeight(getPropertyString("defaultPortletHeight"));

            // preview for url type
            String urlPrefix = "";
            // In preview, relative URLs would otherwise resolve against the builder page, so they
            // are given the path of the current userview under the context path.
            if ("true".equalsIgnoreCase(getRequestParameterString("isPreview"))) {
                AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                urlPrefix = getRequestParameterString("contextPath") + "/web/userview/" + appDef.getAppId() + "/" + getUserview().getPropertyString("id") + "/_/";
            }

            Object[] customSetting= ( Object[] )getProperty("urlPortletSetting");
            if (customSetting != null && customSetting.length > 0) {
                for (Object o: customSetting) {
                    Map <String,String> setting = (HashMap<String,String>) o;
                    String customHeight = setting.get("height");
                    // A blank height skips conversion and falls back to the default. A non-numeric
                    // one is converted as 250 pixels, giving "11.0".
                    if(!customHeight.isEmpty()) {
                        customHeight = getCellHeight(customHeight);
                    }
                    if(customHeight.isEmpty()) {
                        customHeight = height;
                    }
                    setting.put("height", customHeight);
                    setting.put("label", StringUtil.stripHtmlRelaxed(setting.get("label")));                    

                    // The id is derived from the URL, so two rows with the same URL get the same
                    // menuID. hashCode can be negative, which gives ids such as "cm_-42".
                    String menuId = "cm_"+setting.get("url").hashCode();
                    setting.put("menuID",menuId);

                    // preview for url type
                    if ("true".equalsIgnoreCase(getRequestParameterString("isPreview")) && !setting.get("url").startsWith("http")) {
                        setting.put("url", urlPrefix + setting.get("url"));
                    }

                    portlets.add(setting);
                }
            }
        } else {
            // Pointing the dashboard at the userview that contains it would make it list itself,
            // so that case returns null and the page shows the error state.
            if(getUserview().getPropertyString("id").equals(userviewId)) {
                return null;
            }

            UserviewService userviewService=(UserviewService)AppUtil.getApplicationContext().getBean("userviewService");
            UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao)AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            UserviewDefinition userviewDef = userviewDefinitionDao.loadById(userviewId, appDef);
            if(userviewDef ==null){
                return null;
            }
            String json=userviewDef.getJson();
            Userview userview = userviewService.createUserview(appDef, json, null, false, getRequestParameterString("contextPath"),null,getKey(), true );

             if( userview != null){

                 String width = getPropertyString("defaultPortletWidth");
                 String height = getCellHeight(getPropertyString("defaultPortletHeight"));
                 String resizable = getPropertyString("resizable");
                 String autoHeight = getPropertyString("autoHeight");

                 // Saved per-menu layouts keyed by menuID. A matching map is used as the portlet
                 // setting itself, so its url and label are overwritten below.
                 Map<String,Map<String,String>> custom = new HashMap();
                 Object[] customSetting= ( Object[] )getProperty("customPortletSetting"); 
                 if (customSetting != null && customSetting.length > 0) {
                     for (Object o: customSetting) {
                         Map <String,String> setting = (HashMap<String,String>) o;
                         String customHeight = setting.get("height").toString();
                         if(!customHeight.isEmpty()) {
                             customHeight = getCellHeight(customHeight);
                         }
                         if(customHeight.isEmpty()) {
                             customHeight = height;
                         }
                         setting.put("height", customHeight);
                         custom.put(setting.get("menuID"), setting);
                     }
                 }

                 for(UserviewCategory cat : userview.getCategories()){
                     // Categories marked hidden contribute no portlets.
                     if(cat.getPropertyString("hide").equals("yes")){
                         continue;
                     }

                     for(UserviewMenu menu : cat.getMenus()){

                        Map<String,String> setting = new HashMap<String, String>();
                        String menuId =menu.getPropertyString("id");
                        // A non-blank customId takes precedence over the generated id, and it is
                        // the key the custom layouts are matched on.
                        if(menu.getPropertyString("customId") != null && menu.getPropertyString("customId").trim().length() > 0){
                            menuId =menu.getPropertyString("customId");
                        }
                        if(custom.containsKey(menuId)){
                            setting = custom.get(menuId);
                        } else {

                            setting.put("menuID", menuId);
                            setting.put("width", width);
                            setting.put("height", height);
                            setting.put("resizable", resizable);
                            setting.put("autoHeight", autoHeight);
                            // Empty x and y leave the position unset.
                            setting.put("x", "");
                            setting.put("y", "");                            
                            setting.put("fixed", "false");
                            setting.put("autoReload", "");  
                            

                        }

                        String url = menu.getUrl();
                        String label = menu.getPropertyString("label");
                        if (label != null) {
                            label = StringUtil.stripHtmlRelaxed(label);
                        }
                        // For Link menus the configured target URL is used instead of the menu's
                        // own userview URL.
                        if(menu instanceof Link){
                            url = menu.getPropertyString("url");
                        }
                        setting.put("url",url);
                        setting.put("label",label);

                        portlets.add(setting);
                    }
                }
            }
        }

        return portlets;
    }

    /**
     * The parts are joined with colons, e.g. "host1:crm:uv1:admin". With no userviewId set, that
     * part is empty.
     */
    protected String getLocalStorageKey() {

        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        String userviewId=getPropertyString("userviewId");
        return HostManager.getCurrentHost() + ":" + appDef.getAppId() + ":" + userviewId + ":"+ WorkflowUtil.getCurrentUsername();
    }

    /**
     * Converts a pixel height into grid rows as ceil((px + 10) / 25), returned as a double string.
     * For example, 250 gives ceil(260 / 25) = ceil(10.4) = "11.0", and 100 gives "5.0". Input that
     * does not parse, including null or blank, is treated as 250.
     */
    protected String getCellHeight(String height) {
        int pixelHeight = 250;
        try {
            pixelHeight = Integer.parseInt(height);
        }catch(Exception e){
        }
        return Double.toString(Math.ceil( (pixelHeight + 10 )/25.0 ));
    }

    public String render(String id, String cssClass, String style, String attr, boolean isBuilder) {

        if("plugins".equalsIgnoreCase(getPropertyString("mode"))) {

            // In plugins mode the children are rendered through renderChildren, and the style
            // markup is placed after them inside the wrapper.
            return "<div "+attr+" id=\""+id+"\" class=\""+cssClass+"\">"+renderChildren()+style+"</div>";

        } else {

            String html;

            // The builder gets uncached HTML so edits show at once, while the normal view may
            // reuse cached menu HTML.
            if (isBuilder) {
                html = UserviewUtil.getUserviewMenuHtmlWithoutCache(this);
            } else {
                html = UserviewUtil.getUserviewMenuHtml(this);
            }

            if(html != null){

                return "<div "+attr+" id=\""+id+"\" class=\"main-body-content "+cssClass+"\">"+style+html+"</div>";
            }else{
                return "";
            }
        }
    }

    @Override
    public Collection<PageComponent> getChildren() {

        // Children are built only in plugins mode and only on the first call. In other modes the
        // inherited children are returned unchanged.
        if (!loadedChilds && "plugins".equalsIgnoreCase(getPropertyString("mode"))) {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

            Collection<PageComponent> portlets = new ArrayList<PageComponent>();                
            Object portletsSetting = getProperty("plugins");
            String height = getCellHeight(getPropertyString("defaultPortletHeight"));

            if (portletsSetting != null && portletsSetting instanceof Map[]) {
                int count = 0;
                // Each entry holds the plugin under "userviewMenu" (className plus properties).
                // Every other key is a portlet layout value.
                for (Map portletMap : ((Map[])portletsSetting)) {
                    Map pluginMap = (Map)portletMap.get("userviewMenu");
                    if (pluginMap != null && pluginMap.containsKey("className")) {                        
                        // Entries whose class cannot be loaded are skipped, and count only
                        // advances for created menus, so child ids stay consecutive, e.g.
                        // "dash_0", "dash_1".
                        UserviewMenu menu = (UserviewMenu)pluginManager.getPlugin((String)pluginMap.get("className"));
                        if (menu != null) {
                            menu.setRequestParameters(getRequestParameters());
                            menu.setKey(getKey());
                            menu.setUserview(getUserview());
                            menu.setUrl(getUrl());
                            menu.setProperties((Map)pluginMap.get("properties"));
                            menu.setProperty("id", (getPropertyString("id")+"_"+count++));
                            // The child is marked for AJAX rendering and given this menu's
                            // request, key, userview and URL, so it renders in the same context as
                            // the dashboard.
                            menu.setProperty("attr-data-ajax-component", "true");
                            menu.setParent(this);
                            for (Object key : portletMap.keySet()) {
                                if (!"userviewMenu".equals(key.toString())) {
                                    String value = (String)portletMap.get(key);
                                    // Height is stored in grid rows. A blank value falls back to
                                    // the converted default height, and any other value goes
                                    // through getCellHeight.
                                    if ("height".equalsIgnoreCase(key.toString())) {
                                        if(value.isEmpty()) {
                                            value = height;
                                        } else {
                                            value = getCellHeight(value);
                                        }
                                    }
                                    // Layout values are prefixed, e.g. "width" becomes
                                    // "PORTLET_width", so they stay apart from the plugin's own
                                    // property names.
                                    menu.setProperty("PORTLET_" + key.toString(), value);
                                }
                            }
                            portlets.add(menu);
                        }
                    }
                }
            }
            setChildren(portlets);
            loadedChilds = true;
        }
        
        return super.getChildren();
    }

    public String renderChildren() {
        Map model = new HashMap();
        model.put("request", getRequestParameters());
        model.put("element", this);

        Collection<PageComponent> portlets = getChildren();
        // Unlike getRenderPage, an empty child list also sets the error flag here.
        if (portlets != null && portlets.size() > 0) {                
            model.put("error", false);
            model.put("portlets", portlets);
        } else {
            model.put("error", true);
        }

        model.put("localStorageKey", getLocalStorageKey());

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, this.getClass().getName(), "/templates/dashboard_ajax.ftl", "message/DashboardMenu");
    }

    @Override
    public Set<String> getOfflineStaticResources() {
        Set<String> urls = new HashSet<>();
        String contextPath = AppUtil.getRequestContextPath();


        urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.DashboardMenu/js/gridstack/gridstack.css");
        urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.DashboardMenu/css/dashboardMenu.css");
        urls.add(contextPath + "/js/storage/jquery.html5storage.min.js");

        urls.add(contextPath + "/js/JSON.js");
        urls.add(contextPath + "/js/JSONError.js");

        urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.DashboardMenu/js/gridstack/gridstack-all.js");

        urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.DashboardMenu/js/dashboardMenu.js");

        return urls;
    }

    @Override
    public Set<String> getOfflineCacheUrls() {
        if ("true".equalsIgnoreCase(getPropertyString("enableOffline"))) {
            Set<String> urls = super.getOfflineCacheUrls();
            Collection<Map<String,String>> portlets = getPortlets();
            if (portlets != null) {
                for (Map<String,String> p : portlets) {
                    urls.add(p.get("url"));
                }
            }
            return urls;
        } else {
            return null;
        }
    }

    public String getContentPlaceholderRules() {
        return "dashboard";
    }
}
