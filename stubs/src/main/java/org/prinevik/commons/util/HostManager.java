// Stand-in for the platform core's virtual host manager: settings come from system properties.
package org.prinevik.commons.util;

public class HostManager {

    private static final ThreadLocal<String> currentHost = new InheritableThreadLocal<String>();
    private static final ThreadLocal<String> currentProfile = new InheritableThreadLocal<String>();

    /** Virtual hosting (multi-tenancy) is on when the setting wflow.virtualhost is true. */
    public static boolean isVirtualHostEnabled() {
        return Boolean.getBoolean("wflow.virtualhost");
    }

    public static String getCurrentHost() {
        return currentHost.get();
    }

    public static String getCurrentProfile() {
        return currentProfile.get();
    }

    public static void setCurrentProfile(String profile) {
        currentProfile.set(profile);
    }
}
