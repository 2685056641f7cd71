// Stand-in for the platform core: finds the identity provider and MFA services in the context.
package org.prinevik.directory.model.service;

import org.prinevik.apps.app.service.AppUtil;

public class IdpMfaUtil {

    /** The class name a plugin is registered and configured under. */
    public static String getClassName(org.prinevik.plugin.base.Plugin plugin) {
        return plugin instanceof org.prinevik.plugin.base.ExtDefaultPlugin ? ((org.prinevik.plugin.base.ExtDefaultPlugin) plugin).getClassName() : plugin.getClass().getName();
    }

    /** The identity provider manager bean, or null when it is not installed. */
    public static IdentityProviderManager getIdentityProviderManager() {
        String[] names = AppUtil.getApplicationContext().getBeanNamesForType(IdentityProviderManager.class);
        return names.length > 0 ? (IdentityProviderManager) AppUtil.getApplicationContext().getBean(names[0]) : null;
    }

    /** The mfaManager bean, or null when MFA is not installed. */
    public static MfaManager getMfaManager() {
        String[] names = AppUtil.getApplicationContext().getBeanNamesForType(MfaManager.class);
        return names.length > 0 ? (MfaManager) AppUtil.getApplicationContext().getBean(names[0]) : null;
    }
}
