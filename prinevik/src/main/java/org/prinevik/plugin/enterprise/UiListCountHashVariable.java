/*
 * Resolves hash variables of the form MENU_ID or UI_ID.MENU_ID to the row count behind a userview
 * menu. The userview is built once per userview id and kept in an instance map. The menu is then
 * found by custom id or id, any caching wrapper is stripped, and the count comes from the menu's
 * datalist, or from the inbox row count for inbox menus. Every failure or miss yields "0", never
 * null.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.userview.lib.InboxMenu;
import org.prinevik.apps.userview.model.CachedUserviewMenu;
import org.prinevik.apps.userview.model.Userview;
import org.prinevik.apps.userview.model.UserviewCategory;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.apps.userview.service.UserviewService;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.util.WorkflowUtil;

public class UiListCountHashVariable extends DefaultHashVariablePlugin {
    /**
     * Keyed by userview id only and never cleared, so each userview is built once for the life of
     * this plugin instance, using the request and menu id of the first call for that userview.
     */
    Map<String, Userview> userviewCache = new HashMap<String, Userview>();

    @Override
    public String processHashVariable(String variableKey) {
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();

        // The key is split on literal dots: "ui1.menu1" gives userview ui1 and menu menu1. Any
        // other number of parts takes the userview from the userviewId request parameter and uses
        // the first part as the menu, so "a.b.c" looks up menu "a".
        String[] keyParts = variableKey.split(StringUtil.escapeRegex("."));
        String userviewId = "";
        String menuId = "";
        if (keyParts.length == 2) {
            userviewId = keyParts[0];
            menuId = keyParts[1];
        } else {
            userviewId = AppUtil.processHashVariable("#requestParam.userviewId#", null, null, null);
            menuId = keyParts[0];
        }

        // The request's "key" parameter is passed on to createUserview when the userview is built.
        String key = AppUtil.processHashVariable("#requestParam.key#", null, null, null);

        Userview userview = null;
        if (userviewCache.containsKey(userviewId)) {
            userview = userviewCache.get(userviewId);
        } else {
            UserviewService userviewService = (UserviewService) AppUtil.getApplicationContext().getBean("userviewService");
            UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");

            // When no definition exists for the id, nothing is cached, so the lookup is retried on
            // the next call and this call returns "0".
            UserviewDefinition userviewDef = userviewDefinitionDao.loadById(userviewId, AppUtil.getCurrentAppDefinition());

            if (userviewDef != null) {
                String json = userviewDef.getJson();
                // Without a current request, an empty context path and an empty parameter map are
                // passed in place of the request's values.
                userview = userviewService.createUserview(json, menuId, false, request != null ? request.getContextPath() : "", request != null ? request.getParameterMap() : new HashMap(), key, true);
                userviewCache.put(userviewId, userview);
            }
        }

        if (userview != null) {
            try {
                // A cached userview was built around the first menu id asked for, so other menus
                // are found by the category scan in findUserviewMenuInUserview.
                UserviewMenu menu = findUserviewMenuInUserview(userview, menuId);
                if (menu == null) {
                    return "0";
                }

                // A cached menu wraps the real one in its private "delegate" field, which is read
                // through reflection so that getDataList is called on the real menu.
                if (menu instanceof CachedUserviewMenu) {
                    menu = (UserviewMenu) FieldUtils.readDeclaredField(menu, "delegate", true);
                }
                // getDataList is called by reflection, with access forced, so any menu type that
                // has such a method works; a menu without it throws, which the catch below turns
                // into "0".
                DataList list = (DataList) MethodUtils.invokeMethod(menu, true, "getDataList");

                if (list != null) {
                    return Integer.toString(list.getTotal());
                } else if (menu instanceof InboxMenu) {
                    return Integer.toString((Integer) MethodUtils.invokeMethod(menu, true, "getDataTotalRowCount"));
                } else {
                    return "0";
                }
            } catch (Exception e) {
                // The menu id is logged as the message, so the log shows which lookup failed.
                LogUtil.error(getClassName(), e, menuId);
                return "0";
            }
        }
        return "0";
    }

    /**
     * Tries the userview's current menu first, then scans the categories in order and returns the
     * first menu whose customId or id equals menuId, or null when none does. The found flag stops
     * the outer loop as soon as the inner one has matched.
     */
    protected UserviewMenu findUserviewMenuInUserview(Userview userview, String menuId) {
        if (userview.getCurrent() != null
                && (menuId.equals(userview.getCurrent().getPropertyString("customId")) || menuId.equals(userview.getCurrent().getPropertyString("id")))) {
            return userview.getCurrent();
        } else {
            UserviewMenu selectedMenu = null;
            boolean found = false;
            Collection<UserviewCategory> categories = userview.getCategories();
            for (UserviewCategory category : categories) {
                Collection<UserviewMenu> menus = category.getMenus();
                for (UserviewMenu menu : menus) {
                    if (menuId.equals(menu.getPropertyString("customId")) || menuId.equals(menu.getPropertyString("id"))) {
                        selectedMenu = menu;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }

            return selectedMenu;
        }
    }

    @Override
    public String getName() {
        return "UI List Count Hash Variable";
    }

    @Override
    public String getPrefix() {
        return "uiListCount";
    }

    @Override
    public String getVersion() {
        return "8.0";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLabel() {
        return "UI List Count Hash Variable";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public Collection<String> availableSyntax() {
        Collection<String> syntax = new ArrayList<String>();
        syntax.add("uiListCount.MENU_ID");
        syntax.add("uiListCount.UI_ID.MENU_ID");

        return syntax;
    }

    @Override
    public String getPropertyAssistantDefinition() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/assist/UiListCountHashVariable.json", null, true, null);
    }
}
