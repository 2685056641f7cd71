// Stand-in for the platform core's licence service: it always refuses (no licence installed, no key valid).
package org.prinevik.apps.license;

public class LicenseManager {

    public static final int DEFAULT_LICENSE_AMOUNT = 0;

    /** No system key is issued. */
    public static String getSystemKey() {
        return null;
    }

    /** No licence is installed: the empty licence. */
    public static License getLicense() {
        return new License();
    }

    public static boolean isSystemKeyValid(String key) {
        return false;
    }
}
