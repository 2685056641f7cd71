// Stand-in for the platform core's MFA manager interface.
package org.prinevik.directory.model.service;

public interface MfaManager {

    boolean isMfaRequired(String username);

    String getMfaLoginLandingPage(String username);

    String getMfaLoginMessage();

    /** The MFA section of the user's profile page ("" when none is configured). */
    String getProfileFooterHtml(org.prinevik.directory.model.User user);
}
