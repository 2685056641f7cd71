// Stand-in for the platform core: the outermost wrapper of a login that passed the licence check.
package org.prinevik.apps.workflow.security;

import org.springframework.security.core.Authentication;

public class LicenseAutheticationTokenWrapper extends AuthenticationTokenWrapper {

    public LicenseAutheticationTokenWrapper(Authentication authentication) {
        super(authentication);
    }
}
