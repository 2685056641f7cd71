// Stand-in for the platform core's identity provider manager interface.
package org.prinevik.directory.model.service;

public interface IdentityProviderManager {

    /** The identity provider section of the user's profile page ("" when none is configured). */
    String getProfileFooterHtml(org.prinevik.directory.model.User user);
}
