/*
 * Decides whether the current user may access a userview element, form or datalist guarded by a
 * permission key, using the environment variable that PermissionMenu maintains for that key. A
 * JSON value hands the decision to the named UserviewPermission plugin, configured with the stored
 * properties. Any other value is read as a semicolon-separated username list. The outcome is
 * cached in the current user's temp data under the variable id, so later calls for the same key
 * skip the lookup.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.dao.EnvironmentVariableDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.EnvironmentVariable;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DatalistPermission;
import org.prinevik.apps.form.model.FormPermission;
import org.prinevik.apps.userview.model.UserviewPermission;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;

public class PermissionMenuController extends UserviewPermission implements FormPermission, DatalistPermission {

    @Override
    public String getName() {
        return "PermissionMenuController";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.PermissionMenuController.pluginLabel", getClassName(), null);
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.PermissionMenuController.pluginDesc", getClassName(), null);
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/permissionMenuController.json", null, true, null);
    }

    @Override
    public boolean isAuthorize() {
        // Uses the same id rule as PermissionMenu, so key "hr.view" maps to "PERMISSION_hr_view".
        String key = PermissionMenu.PERMISSION_MENU_PREFIX + getPropertyString("permissionKey").replaceAll(StringUtil.escapeRegex("."), "_");
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // A cached Boolean short-circuits the whole lookup. Null means the key has not been
        // evaluated yet for this user.
        Boolean hasPermission = (Boolean)wum.getCurrentUserTempData(key);
        
        if (hasPermission == null) {
            // Denies by default: a missing variable, an empty value, no matching plugin or an
            // exception all leave false.
            hasPermission = false;
        
            try {
                AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
                EnvironmentVariable ev = environmentVariableDao.loadById(key, appDef);

                // retrieve current user value for permission key
                if (ev != null && ev.getValue() != null && !ev.getValue().isEmpty()) {
                    String evValue = ev.getValue();

                    if (evValue.startsWith("{") && evValue.endsWith("}")) {
                        // The stored JSON is expected to hold a "permission" object with
                        // "className" and "properties". The delegated plugin gets those properties
                        // plus this element's request parameters and current user before its own
                        // isAuthorize runs.
                        Map<String, Object> properties = PropertyUtil.getPropertiesValueFromJson(evValue);
                        Object permissionData = properties.get("permission");

                        if (permissionData != null && permissionData instanceof Map) {
                            Map permissionMap = (Map)permissionData;
                            String pluginName = (String)permissionMap.get("className");

                            if (!pluginName.isEmpty()) {
                                PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                                UserviewPermission permission = (UserviewPermission) pluginManager.getPlugin(pluginName);
                                
                                if (permission != null) {
                                    Map pProps = (Map)permissionMap.get("properties");
                                    
                                    permission.setProperties(pProps);
                                    permission.setRequestParameters(getRequestParameters());
                                    permission.setCurrentUser(getCurrentUser());
                                    
                                    hasPermission = permission.isAuthorize();
                                }
                            }
                        }
                    } else {
                        String username = WorkflowUtil.getCurrentUsername();
                        String[] usernames = evValue.split(";");
                        List<String> usernameList = new ArrayList<>(Arrays.asList(usernames));
                        
                        // The match is exact and case-sensitive against the current username.
                        if (usernameList.contains(username)) {
                            hasPermission = true;
                        }
                    }
                }
            } catch (Exception e) {
                // The error is logged and evaluation continues with false.
                LogUtil.error(getClassName(), e, "");
            }
            
            // Both granted and denied results are cached, so a later change to the variable is not
            // seen for this user while this temp entry stays.
            wum.setCurrentUserTempData(key, hasPermission);
        }
        
        return hasPermission.booleanValue();
    }
}
