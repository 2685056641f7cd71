// Stand-in for the platform core: finds the identity provider and MFA services in the context.
package org.prinevik.directory.model.service;

import org.prinevik.apps.app.service.AppUtil;

public class IdpMfaUtil {

    /** The mfaManager bean, or null when MFA is not installed. */
    public static MfaManager getMfaManager() {
        String[] names = AppUtil.getApplicationContext().getBeanNamesForType(MfaManager.class);
        return names.length > 0 ? (MfaManager) AppUtil.getApplicationContext().getBean(names[0]) : null;
    }
}
