package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class PluginPackTest {

    @Test
    void startRegistersEveryPluginForThePluginManagerAndStopUnregistersThem() throws Exception {
        GenericApplicationContext context = Host.createContext();
        Felix felix = Host.startFramework(context);
        BundleContext bundleContext = felix.getBundleContext();
        PluginManager pluginManager = context.getBean("pluginManager", PluginManager.class);

        PluginPack pack = (PluginPack) Host.startActivator(bundleContext);
        List<String> names = new ArrayList<String>();
        for (ServiceReference<?> reference : pack.registrationList.stream().map(r -> r.getReference()).toList()) {
            String name = ((String[]) reference.getProperty(Constants.OBJECTCLASS))[0];
            names.add(name);
            // each use gets a new instance of the registered plugin's class
            Object registered = bundleContext.getService(reference);
            assertSame(registered.getClass(), pluginManager.getPlugin(name).getClass(), name);
            assertNotSame(registered, pluginManager.getPlugin(name), name);
        }
        assertEquals(names.size(), names.stream().distinct().count());
        assertTrue(names.contains(PluginPack.class.getPackage().getName() + ".idp.passkey.PasskeyIdentityProviderPlugin"));

        pack.stop(bundleContext);
        for (String name : names) {
            assertNull(bundleContext.getServiceReference(name), name);
        }
        pack.start(bundleContext);
        assertEquals(names.size(), pack.registrationList.size());
        pack.stop(bundleContext);
        felix.stop();
    }
}
