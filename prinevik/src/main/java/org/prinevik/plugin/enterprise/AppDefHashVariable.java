/*
 * Resolves appDef.* hash variables by calling a getter, found by reflection, on the AppDefinition
 * held in the "appDefinition" property, and returns the value as a string. It returns null when no
 * definition is set or the lookup fails.
 */
package org.prinevik.plugin.enterprise;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;

public class AppDefHashVariable extends DefaultHashVariablePlugin {
    
    public String getName() {
        return "App Definition Hash Variable";
    }

    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getDescription() {
        return "Hash Variable to retrieve App Definition information";
    }

    public String getPrefix() {
        return "appDef";
    }

    public String processHashVariable(String variableKey) {
        String attributeValue = null;

        try {
            AppDefinition appDef = (AppDefinition) this.getProperty("appDefinition");
            if (appDef == null) {
                return null;
            }

            Method method;
            // "published" maps to isPublished. Any other key has its first letter upper-cased and
            // "get" put in front, e.g. "dateCreated" becomes getDateCreated.
            if (variableKey.equalsIgnoreCase("published")) {
                method = AppDefinition.class.getMethod("isPublished");
            } else {
                char firstChar = variableKey.charAt(0);
                firstChar = Character.toUpperCase(firstChar);
                variableKey = firstChar + variableKey.substring(1, variableKey.length());
                method = AppDefinition.class.getMethod("get" + variableKey);
            }
            // Any failure, such as no matching getter, an empty key reaching charAt, or a null
            // getter result, is caught and logged, and the method returns null.
            attributeValue = method.invoke(appDef).toString();
        } catch (Exception e) {
            LogUtil.error(AppDefHashVariable.class.getName(), e, "Error retrieving AppDef attribute " + variableKey);
        }

        return attributeValue;
    }

    public String getLabel() {
        return "App Definition Hash Variable";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getPropertyOptions() {
        return "";
    }

    /**
     * Suggested syntax for the editor; each entry follows the same key-to-getter rule used in
     * processHashVariable.
     */
    public Collection<String> availableSyntax() {
        Collection<String> syntax = new ArrayList<String>();
        syntax.add("appDef.appId");
        syntax.add("appDef.dateCreated");
        syntax.add("appDef.dateModified");
        syntax.add("appDef.version");
        syntax.add("appDef.license");
        syntax.add("appDef.name");
        syntax.add("appDef.published");

        return syntax;
    }

    public String getPropertyAssistantDefinition() {
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/assist/appDefHashVariable.json", null, true, null);
    }

}
