// Stand-in for the platform core's MFA manager interface.
package org.prinevik.directory.model.service;

public interface MfaManager {

    boolean isMfaRequired(String username);

    String getMfaLoginLandingPage(String username);

    String getMfaLoginMessage();
}
