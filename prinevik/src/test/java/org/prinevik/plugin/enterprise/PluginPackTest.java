/*
 * Checks the plugin pack's bundle activator and the browser files its plugins link to. The first
 * test starts the activator on a running Felix framework. Every registration it records must be
 * reachable through the plugin manager by its first object-class name, and stop must remove all of
 * them. A restart must register the same number again. The second test gathers every /plugin/ URL
 * that the plugins list for offline use or embed in builder and theme scripts, and checks that
 * each one resolves to a class-path resource of the named plugin class.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

class PluginPackTest {

    @Test
    void startRegistersEveryPluginForThePluginManagerAndStopUnregistersThem() throws Exception {
        GenericApplicationContext context = Host.createContext();
        Felix felix = Host.startFramework(context);
        BundleContext bundleContext = felix.getBundleContext();
        PluginManager pluginManager = context.getBean("pluginManager", PluginManager.class);

        // startActivator returns the started activator, whose registrationList is read below.
        PluginPack pack = (PluginPack) Host.startActivator(bundleContext);
        List<String> names = new ArrayList<String>();
        for (ServiceReference<?> reference : pack.registrationList.stream().map(r -> r.getReference()).toList()) {
            // The first OBJECTCLASS entry is the class name the plugin manager is asked for.
            String name = ((String[]) reference.getProperty(Constants.OBJECTCLASS))[0];
            names.add(name);
            // each use gets a new instance of the registered plugin's class
            Object registered = bundleContext.getService(reference);
            assertSame(registered.getClass(), pluginManager.getPlugin(name).getClass(), name);
            // Two separate getPlugin calls are each compared against getService, so neither source
            // hands back the other's object.
            assertNotSame(registered, pluginManager.getPlugin(name), name);
        }
        // No class name is registered twice.
        assertEquals(names.size(), names.stream().distinct().count());
        assertTrue(names.contains(PluginPack.class.getPackage().getName() + ".idp.passkey.PasskeyIdentityProviderPlugin"));

        // After stop, no name has a service reference left. Because the restart gives exactly the
        // earlier count, stop must not leave stale entries in registrationList.
        pack.stop(bundleContext);
        for (String name : names) {
            assertNull(bundleContext.getServiceReference(name), name);
        }
        pack.start(bundleContext);
        assertEquals(names.size(), pack.registrationList.size());
        pack.stop(bundleContext);
        felix.stop();
    }

    @Test
    void everyBrowserFileThePluginsLinkIsInTheirResources() throws Exception {
        // A mock request is set before URLs are built and reset to null at the end.
        WorkflowUtil.setHttpServletRequest(new MockHttpServletRequest());
        Set<String> urls = new TreeSet<String>();
        urls.addAll(new AjaxSubForm().getOfflineStaticResources());
        urls.addAll(new DashboardMenu().getOfflineStaticResources());
        urls.addAll(new MultiPagedForm().getOfflineStaticResources());
        urls.addAll(new ProcessStatusDatalistFormatter().getOfflineStaticResources());
        urls.addAll(new SpreadSheetGrid().getOfflineStaticResources());
        // The process status menu is asked for its offline URLs under both the default (empty)
        // layout and the list layout.
        for (String layout : new String[] {"", "list"}) {
            ProcessStatusMenu menu = new ProcessStatusMenu();
            menu.setProperty("enableOffline", "true");
            menu.setProperty("layout", layout);
            urls.addAll(menu.getOfflineCacheUrls());
        }
        ThemeBuilder builder = new ThemeBuilder();
        // Only double-quoted strings that begin with /plugin/ are captured from the builder JS and
        // CSS and from the theme's JS/CSS library markup.
        Matcher links = Pattern.compile("\"(/plugin/[^\"]+)\"").matcher(builder.getBuilderJS("", "") + builder.getBuilderCSS("", "")
                + new BuilderTheme().getJsCssLib(new HashMap<String, Object>()));
        while (links.find()) {
            urls.add(links.group(1));
        }
        // The offline lists may hold other URLs, so only /plugin/ ones stay; the TreeSet has
        // already merged duplicates, leaving 18.
        urls.removeIf(url -> !url.startsWith("/plugin/"));
        assertEquals(18, urls.size(), urls.toString());
        // the platform serves /plugin/{className}/{path} from the plugin's class path folder resources/{path}
        for (String url : urls) {
            // With a limit of 4, "/plugin/a.B/js/x.js" splits into "", "plugin", "a.B" and
            // "js/x.js", so parts[2] is the class name and parts[3] the path under resources/.
            String[] parts = url.split("/", 4);
            assertNotNull(Class.forName(parts[2]).getClassLoader().getResource("resources/" + parts[3]), url);
        }
        WorkflowUtil.setHttpServletRequest(null);
    }
}
