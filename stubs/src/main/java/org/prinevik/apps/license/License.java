// Stand-in for the platform core's licence: no licence is installed, so every field is empty.
package org.prinevik.apps.license;

import java.util.Date;

public class License {

    public String getSubject() {
        return null;
    }

    public String getHolder() {
        return null;
    }

    public String getSignature() {
        return null;
    }

    public Date getExpiry() {
        return null;
    }

    public int getAmount() {
        return 0;
    }
}
