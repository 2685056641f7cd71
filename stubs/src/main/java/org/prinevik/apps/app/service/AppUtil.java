// Stand-in for the platform core's application utility.
package org.prinevik.apps.app.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppUtil implements ApplicationContextAware {

    private static ApplicationContext appContext;
    private static final ThreadLocal<AppDefinition> currentAppDefinition = new ThreadLocal<AppDefinition>();

    /** The app that the current request or job works in (set by AppService.getAppDefinition). */
    public static AppDefinition getCurrentAppDefinition() {
        return currentAppDefinition.get();
    }

    public static void setCurrentAppDefinition(AppDefinition appDef) {
        previousAppDefinition.set(currentAppDefinition.get());
        currentAppDefinition.set(appDef);
    }

    private static final ThreadLocal<AppDefinition> previousAppDefinition = new ThreadLocal<AppDefinition>();

    /** Makes the app that was current before the last change current again. */
    public static void resetAppDefinition() {
        currentAppDefinition.set(previousAppDefinition.get());
    }

    /** The locale of the current request's user: the platform's default locale in the stand-in. */
    public static String getAppLocale() {
        return java.util.Locale.getDefault().toString();
    }

    /** True when the content holds a #prefix.key# hash variable. */
    public static boolean containsHashVariable(String content) {
        return content != null && Pattern.compile("#[^#\\s.]+\\.[^#]+#").matcher(content).find();
    }

    /** The context path of the request being served, else empty. */
    public static String getRequestContextPath() {
        jakarta.servlet.http.HttpServletRequest request = org.prinevik.workflow.util.WorkflowUtil.getHttpServletRequest();
        return request != null ? request.getContextPath() : "";
    }

    public static ApplicationContext getApplicationContext() {
        return appContext;
    }

    /** The named cache of the JVM's JCache provider, created on first use. */
    public static synchronized javax.cache.Cache getCache(String name) {
        javax.cache.CacheManager manager = javax.cache.Caching.getCachingProvider().getCacheManager();
        javax.cache.Cache cache = manager.getCache(name);
        return cache != null ? cache : manager.createCache(name, new javax.cache.configuration.MutableConfiguration<Object, Object>());
    }

    private static final ThreadLocal<String> systemAlert = new ThreadLocal<String>();

    /** The alert shown to the current request's user, if any. */
    public static String getSystemAlert() {
        return systemAlert.get();
    }

    public static void setSystemAlert(String alert) {
        systemAlert.set(alert);
    }

    public static String getAppDateFormat() {
        return "yyyy-MM-dd hh:mm a";
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        appContext = context;
    }

    /**
     * Reads a resource from the plugin's class path: @@key@@ tokens are replaced from the message bundle
     * translationPath (when given), {n} from arguments (when given), and new lines dropped when asked.
     * Returns null when the resource is missing.
     */
    public static String readPluginResource(String pluginName, String resourceUrl, Object[] arguments, boolean removeNewLines, String translationPath) {
        Class<?> plugin = AppUtil.class;
        try {
            plugin = Class.forName(pluginName);
        } catch (ClassNotFoundException | RuntimeException e) {
            // not a class name: read from the platform's class path
        }
        ClassLoader loader = plugin.getClassLoader();
        String path = resourceUrl.startsWith("/") ? resourceUrl.substring(1) : resourceUrl;
        String content;
        // read through the plugin's class, as the platform's plugin loader reads, which the tenant sandbox lets through
        try (InputStream in = plugin.getResourceAsStream("/" + path)) {
            if (in == null) {
                return null;
            }
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        if (translationPath != null) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(translationPath, java.util.Locale.getDefault(), loader);
                Matcher m = Pattern.compile("@@([^@]+)@@").matcher(content);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String key = m.group(1);
                    String text = bundle.containsKey(key) ? bundle.getString(key) : m.group();
                    m.appendReplacement(sb, Matcher.quoteReplacement(text));
                }
                m.appendTail(sb);
                content = sb.toString();
            } catch (MissingResourceException e) {
                // no such bundle: keep the tokens
            }
        }
        if (arguments != null) {
            content = MessageFormat.format(content, arguments);
        }
        if (removeNewLines) {
            content = content.replaceAll("[\\r\\n]+", " ");
        }
        return content;
    }

    public static String readPluginResource(String pluginName, String resourceUrl, Object[] arguments, boolean removeNewLines) {
        return readPluginResource(pluginName, resourceUrl, arguments, removeNewLines, null);
    }

    public static String processHashVariable(String content, WorkflowAssignment wfAssignment, String escapeFormat, java.util.Map<String, String> replaceMap) {
        return processHashVariable(content, wfAssignment, escapeFormat, replaceMap, null);
    }

    /**
     * Replaces each #prefix.key# in the content with what the registered hash variable plugin of
     * that prefix answers (the request's parameter for #requestParam.name#), escaped for the format
     * (json) when one is given; a variable that no plugin answers stays as it is.
     */
    public static String processHashVariable(String content, WorkflowAssignment wfAssignment, String escapeFormat, java.util.Map<String, String> replaceMap, AppDefinition appDef) {
        return processHashVariable(content, wfAssignment, escapeFormat, replaceMap, appDef, false, null);
    }

    /**
     * As above; without an escape format, values are escaped in the default format (java or json)
     * when the default escape is applied. Without an app, the current app is the plugins' app.
     */
    public static String processHashVariable(String content, WorkflowAssignment wfAssignment, String escapeFormat, java.util.Map<String, String> replaceMap, AppDefinition appDef, boolean applyDefaultEscape, String defaultEscapeFormat) {
        if (content == null || appContext == null || !content.contains("#")) {
            return content;
        }
        if (escapeFormat == null && applyDefaultEscape) {
            escapeFormat = defaultEscapeFormat;
        }
        if (appDef == null) {
            appDef = getCurrentAppDefinition();
        }
        PluginManager pluginManager = (PluginManager) appContext.getBean("pluginManager");
        java.util.Collection<Plugin> plugins = pluginManager.list(DefaultHashVariablePlugin.class);
        Matcher m = Pattern.compile("#([^#\\s.]+)\\.([^#]+)#").matcher(content);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = null;
            for (Plugin p : plugins) {
                if (((DefaultHashVariablePlugin) p).getPrefix().equals(m.group(1))) {
                    DefaultHashVariablePlugin plugin = (DefaultHashVariablePlugin) pluginManager.getPlugin(p.getClass().getName());
                    plugin.setProperty("workflowAssignment", wfAssignment);
                    plugin.setProperty("appDefinition", appDef);
                    value = plugin.processHashVariable(m.group(2));
                    if (value != null) {
                        value = plugin.escapeHashVariableValue(value);
                    }
                    break;
                }
            }
            if (value == null && "requestParam".equals(m.group(1))) {
                jakarta.servlet.http.HttpServletRequest request = org.prinevik.workflow.util.WorkflowUtil.getHttpServletRequest();
                String[] values = request != null ? request.getParameterValues(m.group(2)) : null;
                value = values != null ? String.join(";", values) : "";
            }
            if (value != null && replaceMap != null) {
                for (java.util.Map.Entry<String, String> e : replaceMap.entrySet()) {
                    value = value.replace(e.getKey(), e.getValue());
                }
            }
            if (value != null && "json".equals(escapeFormat)) {
                value = JSONObject.quote(value);
                value = value.substring(1, value.length() - 1);
            } else if (value != null && "java".equals(escapeFormat)) {
                value = org.apache.commons.lang3.StringEscapeUtils.escapeJava(value);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Whether hash variable values are escaped by default: the setting hashVariableDefaultEscape. */
    public static boolean isHashVariableDefaultEscapeEnabled() {
        org.prinevik.commons.util.SetupManager setupManager = (org.prinevik.commons.util.SetupManager) appContext.getBean("setupManager");
        return "true".equals(setupManager.getSettingValue("hashVariableDefaultEscape"));
    }

    /** True when the text still holds a nested hash variable, {prefix.key}, that was not replaced. */
    public static boolean hasUnparsedNestedHashVariable(String content) {
        return content != null && Pattern.compile("\\{[^{}\\s.]+\\.[^{}]+\\}").matcher(content).find();
    }

    /** The value with its # marks escaped, so it is not read as a hash variable again. */
    public static String escapeHashVariable(String value) {
        return value != null ? value.replace("#", "&#35;") : null;
    }

    /** The client's address: the first X-Forwarded-For entry, else the remote address. */
    public static String getClientIp(jakarta.servlet.http.HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return (forwarded != null && !forwarded.isEmpty()) ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
    }
}
