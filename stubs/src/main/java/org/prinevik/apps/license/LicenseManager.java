// Stand-in for the platform core's licence service: it always refuses (no licence installed, no key valid).
package org.prinevik.apps.license;

public class LicenseManager {

    /** No system key is issued. */
    public static String getSystemKey() {
        return null;
    }

    /** No licence is installed: the empty licence. */
    public static License getLicense() {
        return new License();
    }
}
