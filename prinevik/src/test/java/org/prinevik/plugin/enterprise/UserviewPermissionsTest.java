/*
 * Starts the host's Spring context and OSGi framework once for the class, fetches the sub-level
 * userview permission plugin from the plugin manager, and checks when it authorizes. It is denied
 * with no key, with an underscore key and with an empty string key, and granted with a String
 * array key.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.userview.model.UserviewPermission;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class UserviewPermissionsTest {

    static GenericApplicationContext context;
    static Felix felix;

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        // The framework is started from the context and kept static so stop() can shut it down
        // after every test has run.
        felix = Host.startFramework(context);
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    static UserviewPermission plugin(String className) {
        // The plugin is looked up by class name and cast, so a plugin that is not a
        // UserviewPermission fails here with a ClassCastException.
        return (UserviewPermission) context.getBean("pluginManager", PluginManager.class).getPlugin(className);
    }

    @Test
    void subLevelUserviewPermissionNeedsAKeyOtherThanUnderscore() {
        UserviewPermission permission = plugin(SubLevelUserviewPermission.class.getName());
        Map<String, Object> params = new HashMap<String, Object>();
        // The map is handed to the plugin while still empty, and the later puts change what
        // isAuthorize sees on each call.
        permission.setRequestParameters(params);
        assertFalse(permission.isAuthorize());
        params.put("key", "_");
        assertFalse(permission.isAuthorize());
        params.put("key", "");
        assertFalse(permission.isAuthorize());
        // A String array value, the form servlet request parameters take, is the only case among
        // these that authorizes.
        params.put("key", new String[] {"order-7"});
        assertTrue(permission.isAuthorize());
    }
}
