// Stand-in for the platform core's userview service (bean "userviewService"): a userview from its JSON definition.
package org.prinevik.apps.userview.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.userview.model.CachedUserviewMenu;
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
     * each menu made by class name with the userview, key and request parameters; a menu with a cache
     * scope (property userviewCacheScope) comes wrapped in its cache. The menu whose customId or id is
     * menuId is the current one.
     */
    public Userview createUserview(String json, String menuId, boolean preview, String contextPath, Map requestParameters, String key, Boolean embed) {
        JSONObject obj = new JSONObject(json);
        Userview userview = new Userview();
        JSONObject props = obj.optJSONObject("properties");
        userview.setProperties(props != null ? props.toMap() : new java.util.HashMap<String, Object>());
        Collection<UserviewCategory> categories = new ArrayList<UserviewCategory>();
        JSONArray cats = obj.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject cat = cats.getJSONObject(i);
            UserviewCategory category = new UserviewCategory();
            JSONObject catProps = cat.optJSONObject("properties");
            category.setProperties(catProps != null ? catProps.toMap() : new java.util.HashMap<String, Object>());
            Collection<UserviewMenu> menus = new ArrayList<UserviewMenu>();
            JSONArray ms = cat.optJSONArray("menus");
            for (int j = 0; ms != null && j < ms.length(); j++) {
                JSONObject m = ms.getJSONObject(j);
                UserviewMenu menu = (UserviewMenu) pluginManager.getPlugin(m.getString("className"));
                JSONObject menuProps = m.optJSONObject("properties");
                menu.setProperties(menuProps != null ? menuProps.toMap() : new java.util.HashMap<String, Object>());
                menu.setUserview(userview);
                menu.setKey(key);
                menu.setRequestParameters(requestParameters);
                if (!menu.getPropertyString("userviewCacheScope").isEmpty()) {
                    menu = new CachedUserviewMenu(menu);
                }
                if (menuId != null && (menuId.equals(menu.getPropertyString("customId")) || menuId.equals(menu.getPropertyString("id")))) {
                    userview.setCurrent(menu);
                }
                menus.add(menu);
            }
            category.setMenus(menus);
            categories.add(category);
        }
        userview.setCategories(categories);
        return userview;
    }
}
