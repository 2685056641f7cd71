/*
 * Resolves #beanshell.KEY# hash variables by loading the app environment variable named KEY and
 * running its value as a BeanShell script, whose result becomes the replacement text.
 * processHashVariable splits optional bracketed URL-style parameters off the key and merges them
 * into the plugin properties. It then loads the variable for the app definition held in the
 * "appDefinition" property, expands hash variables inside the script, and hands the script and
 * properties to executeScript. Any exception is logged and yields null.
 */
package org.prinevik.plugin.enterprise;

import java.util.Map;

import org.prinevik.apps.app.dao.EnvironmentVariableDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.model.EnvironmentVariable;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.springframework.context.ApplicationContext;

public class BeanShellHashVariable extends DefaultHashVariablePlugin {
    public String getName() {
        return "BeanShellHashVariable";
    }

    public String getVersion() {
        return "6.0.0";
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getLabel() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.BeanShellHashVariable.pluginLabel", getClassName(), null);
    }

    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.BeanShellHashVariable.pluginDesc", getClassName(), null);
    }

    public String getPropertyOptions() {
        return "";
    }

    public String getPrefix() {
        return "beanshell";
    }

    public String processHashVariable(String variableKey) {
        try {
            String environmentVariableKey = variableKey;
            String queryParams = null;
            // Only the first "[" and the first "]" count: "calc[a=1&b=2]" gives the key "calc" and
            // the parameters "a=1&b=2", and any text after "]" is dropped.
            if (variableKey.contains("[") && variableKey.contains("]")) {
                queryParams = variableKey.substring(variableKey.indexOf("[") + 1, variableKey.indexOf("]"));
                environmentVariableKey = variableKey.substring(0, variableKey.indexOf("["));
                
                // ignore if variableKey is still a hash variable
                if(queryParams.contains("?") || (queryParams.contains("{") && queryParams.contains("}"))) {
                    return null;
                }
            }

            // check for parameters
            Map<String, String[]> parameters = null;
            if (queryParams != null && !queryParams.isEmpty()) {
                parameters = StringUtil.getUrlParams(queryParams);
                // The parameters go into the properties map that executeScript passes to the
                // script, so a bracket parameter overrides a property of the same name and stays
                // in the map after this call returns.
                getProperties().putAll(parameters);
            }

            AppDefinition appDef = (AppDefinition) getProperty("appDefinition");

            // exit if no app def found
            if (appDef == null) {
                return null;
            }

            ApplicationContext appContext = AppUtil.getApplicationContext();
            EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao)appContext.getBean("environmentVariableDao");
            EnvironmentVariable env = environmentVariableDao.loadById(environmentVariableKey, appDef);

            // exit if env var not found
            if (env == null) {                
                // An unknown key resolves to an empty string, while a missing app definition or
                // any failure returns null.
                return "";
            }
            String script = env.getValue();

            //parse hash variables
            script = AppUtil.processHashVariable(script, (WorkflowAssignment) getProperty("workflowAssignment"), null, null, appDef, true, AppUtil.isHashVariableDefaultEscapeEnabled() ? "java" : null);
            // The script has already had its own #...# variables expanded, escaped for Java when
            // default escaping is on, so their values are literal text before it runs.
            return executeScript(script, getProperties());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "#beanshell." + variableKey + "# fail to parse.");
        }
        return null;
    }
    
    /**
     * Runs the script with the map as its variables and casts the result to String, so a
     * non-String result throws ClassCastException, which processHashVariable logs before returning
     * null.
     */
    protected String executeScript(String script, Map properties) throws Exception {
        return (String) AppPluginUtil.executeScript(script, properties, true);
    }
    
    public String getPropertyAssistantDefinition() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/assist/beanShellHashVariable.json", null, true, null);
    }
}
