// Stand-in for the platform core's plugin manager: finds a plugin among the services registered in
// the OSGi framework by class name, else creates it by name as the platform does for built-in ones.
package org.prinevik.plugin.base;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.property.model.PropertyEditable;

public class PluginManager {

    private BundleContext bundleContext;

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public Plugin getPlugin(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        // each use gets a new instance of the registered plugin's class, as the platform hands plugins out
        Object service = null;
        if (bundleContext != null) {
            ServiceReference<?> ref = bundleContext.getServiceReference(className);
            if (ref != null) {
                service = bundleContext.getService(ref);
            }
        }
        try {
            Object plugin = (service != null ? service.getClass() : Class.forName(className)).getDeclaredConstructor().newInstance();
            // a system-configured plugin comes with its system-wide settings, which the stand-in keeps on the registered one
            if (service instanceof SystemConfigurablePlugin && plugin instanceof PropertyEditable) {
                ((PropertyEditable) plugin).setProperties(new java.util.HashMap<String, Object>(((SystemConfigurablePlugin) service).getProperties()));
            }
            return plugin instanceof Plugin ? (Plugin) plugin : null;
        } catch (Exception e) {
            LogUtil.debug(PluginManager.class.getName(), "Plugin " + className + " not found");
            return null;
        }
    }

    /**
     * Renders the plugin's FreeMarker template (read from the plugin's class path, @@key@@ tokens
     * taken from the bundle translationPath) with the model; null when the template is missing.
     */
    public String getPluginFreeMarkerTemplate(java.util.Map data, String pluginName, String templatePath, String translationPath) {
        String source = org.prinevik.apps.app.service.AppUtil.readPluginResource(pluginName, templatePath, null, false, translationPath);
        if (source == null) {
            return null;
        }
        try {
            freemarker.template.Configuration config = new freemarker.template.Configuration(freemarker.template.Configuration.VERSION_2_3_34);
            config.setOutputEncoding("UTF-8");
            java.io.StringWriter out = new java.io.StringWriter();
            new freemarker.template.Template(templatePath, source, config).process(data, out);
            return out.toString();
        } catch (java.io.IOException | freemarker.template.TemplateException e) {
            LogUtil.error(PluginManager.class.getName(), e, "Template " + templatePath + " of " + pluginName + " failed");
            return null;
        }
    }

    /** Replaces @@key@@ tokens in the content from the plugin's message bundle translationPath. */
    public String processPluginTranslation(String content, String pluginName, String translationPath) {
        if (translationPath == null) {
            return content;
        }
        ClassLoader loader = PluginManager.class.getClassLoader();
        try {
            loader = Class.forName(pluginName).getClassLoader();
        } catch (ClassNotFoundException e) {
            // not a class name: the platform's class path
        }
        try {
            java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle(translationPath, java.util.Locale.getDefault(), loader);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("@@([^@]+)@@").matcher(content);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(bundle.containsKey(m.group(1)) ? bundle.getString(m.group(1)) : m.group()));
            }
            return m.appendTail(sb).toString();
        } catch (java.util.MissingResourceException e) {
            return content;
        }
    }

    /** The registered plugins that are instances of the given type. */
    public Collection<Plugin> list(Class<?> type) {
        Collection<Plugin> plugins = new ArrayList<Plugin>();
        if (bundleContext != null) {
            try {
                ServiceReference<?>[] refs = bundleContext.getServiceReferences((String) null, null);
                for (ServiceReference<?> ref : refs != null ? refs : new ServiceReference<?>[0]) {
                    Object service = bundleContext.getService(ref);
                    if (type.isInstance(service) && service instanceof Plugin) {
                        plugins.add((Plugin) service);
                    }
                }
            } catch (org.osgi.framework.InvalidSyntaxException e) {
                // no filter is given
            }
        }
        return plugins;
    }

}
