// Stand-in for the platform core's userview service (bean "userviewService"): a userview built from its JSON definition.
package org.prinevik.apps.userview.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.userview.model.Userview;
import org.prinevik.apps.userview.model.UserviewCategory;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.plugin.base.PluginManager;

public class UserviewService {

    private final PluginManager pluginManager;

    public UserviewService(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * The userview of {"properties", "categories": [{"properties", "menus": [{"className", "properties"}]}]}:
     * each menu made by its plugin, set to the userview, key and request parameters, with its address
     * under contextPath/web/userview (web/embed/userview when embedded)/app/userview/key/menu id (its customId when set).
     * Menus whose plugin is missing are left out.
     */
    public Userview createUserview(AppDefinition appDef, String json, String menuId, boolean preview, String contextPath, Map requestParameters, String key, Boolean embed) {
        JSONObject obj = new JSONObject(json);
        Userview userview = new Userview();
        userview.setProperties(properties(obj));
        String base = (contextPath != null ? contextPath : "") + (Boolean.TRUE.equals(embed) ? "/web/embed/userview/" : "/web/userview/")
                + appDef.getAppId() + "/" + userview.getPropertyString("id") + "/" + (key != null && !key.isEmpty() ? key : "_") + "/";
        Collection<UserviewCategory> categories = new ArrayList<UserviewCategory>();
        JSONArray cats = obj.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject cat = cats.getJSONObject(i);
            UserviewCategory category = new UserviewCategory();
            category.setProperties(properties(cat));
            Collection<UserviewMenu> menus = new ArrayList<UserviewMenu>();
            JSONArray items = cat.optJSONArray("menus");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                UserviewMenu menu = (UserviewMenu) pluginManager.getPlugin(item.optString("className"));
                if (menu == null) {
                    continue;
                }
                menu.setProperties(properties(item));
                menu.setUserview(userview);
                menu.setKey(key);
                menu.setRequestParameters(requestParameters != null ? requestParameters : new HashMap());
                String id = menu.getPropertyString("customId").trim().isEmpty() ? menu.getPropertyString("id") : menu.getPropertyString("customId");
                menu.setUrl(base + id);
                menus.add(menu);
            }
            category.setMenus(menus);
            categories.add(category);
        }
        userview.setCategories(categories);
        return userview;
    }

    /** The userview of the current app, its menu whose customId or id is menuId made the current one. */
    public Userview createUserview(String json, String menuId, boolean preview, String contextPath, Map requestParameters, String key, Boolean embed) {
        Userview userview = createUserview(org.prinevik.apps.app.service.AppUtil.getCurrentAppDefinition(), json, menuId, preview, contextPath, requestParameters, key, embed);
        for (UserviewCategory category : userview.getCategories()) {
            for (UserviewMenu menu : category.getMenus()) {
                if (menuId != null && (menuId.equals(menu.getPropertyString("customId")) || menuId.equals(menu.getPropertyString("id")))) {
                    userview.setCurrent(menu);
                }
            }
        }
        return userview;
    }

    private static Map<String, Object> properties(JSONObject obj) {
        JSONObject props = obj.optJSONObject("properties");
        return props != null ? org.prinevik.plugin.property.service.PropertyUtil.getProperties(props) : new HashMap<String, Object>();
    }
}
