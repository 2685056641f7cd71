// Stand-in for the platform core's licence information: the name a valid licence must carry.
package org.prinevik.apps.license;

public class LicenseInfo {

    private static final LicenseInfo INSTANCE = new LicenseInfo();

    public static LicenseInfo getInstance() {
        return INSTANCE;
    }

    public String getLicenseName() {
        return "Enterprise Edition";
    }
}
