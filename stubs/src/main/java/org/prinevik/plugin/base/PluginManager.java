// Stand-in for the platform core's plugin manager: finds a plugin among the services registered in
// the OSGi framework by class name, else creates it by name as the platform does for built-in ones.
package org.prinevik.plugin.base;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.prinevik.commons.util.LogUtil;

public class PluginManager {

    private BundleContext bundleContext;

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public Object getPlugin(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        if (bundleContext != null) {
            ServiceReference<?> ref = bundleContext.getServiceReference(className);
            if (ref != null) {
                return bundleContext.getService(ref);
            }
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LogUtil.debug(PluginManager.class.getName(), "Plugin " + className + " not found");
            return null;
        }
    }
}
