// Stand-in for the platform core's plugin helper: a plugin's message from its bundle, else the key; scripts run by BeanShell.
package org.prinevik.apps.app.service;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AppPluginUtil {

    /** The message of the key from the plugin's bundle translationPath (without one, the platform's messages); the key itself when there is none. */
    public static String getMessage(String key, String pluginName, String translationPath) {
        if (translationPath == null) {
            return org.prinevik.commons.util.ResourceBundleUtil.getMessage(key);
        }
        ClassLoader loader = AppPluginUtil.class.getClassLoader();
        try {
            loader = Class.forName(pluginName).getClassLoader();
        } catch (ClassNotFoundException e) {
            // not a class name: the platform's class path
        }
        try {
            return ResourceBundle.getBundle(translationPath, Locale.getDefault(), loader).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** Runs the BeanShell script with the properties as its variables; what the script returns, null when it fails. */
    public static Object executeScript(String script, Map properties) {
        try {
            return executeScript(script, properties, false);
        } catch (Exception e) {
            return null; // not thrown unless asked
        }
    }

    /**
     * Runs the BeanShell script with each property set as a variable of that name and gives its result;
     * a script error is thrown when asked, else logged (the result is then null).
     */
    public static Object executeScript(String script, Map properties, boolean throwException) throws Exception {
        bsh.Interpreter interpreter = new bsh.Interpreter();
        interpreter.setClassLoader(AppPluginUtil.class.getClassLoader());
        try {
            if (properties != null) {
                for (Object key : properties.keySet()) {
                    interpreter.set(key.toString(), properties.get(key));
                }
            }
            return interpreter.eval(script);
        } catch (bsh.EvalError e) {
            if (throwException) {
                throw e;
            }
            org.prinevik.commons.util.LogUtil.error(AppPluginUtil.class.getName(), e, "Error executing script");
            return null;
        }
    }
}
