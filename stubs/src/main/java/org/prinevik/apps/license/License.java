// Stand-in for the platform core's licence: the empty licence of an installation with none installed.
package org.prinevik.apps.license;

import java.util.Date;

public class License {

    public String getSubject() {
        return "";
    }

    public String getHolder() {
        return "";
    }

    public String getSignature() {
        return "";
    }

    public String getInfo() {
        return "";
    }

    public int getAmount() {
        return 0;
    }

    public Date getExpiry() {
        return null;
    }

    /** No licence is installed, so it is of no type. */
    public boolean isLicenseType(String type) {
        return false;
    }
}
