// Stand-in for the platform core: the contract of an identity provider plugin.
package org.prinevik.directory.model.idp;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.prinevik.directory.model.User;
import org.prinevik.plugin.base.Plugin;

public interface IdentityProviderPlugin extends Plugin {

    String getUuid();

    void setUuid(String uuid);

    String getPropertyOptions();

    void setProperties(Map<String, Object> properties);

    /** The user the provider vouches for in its callback, else null. */
    User handleCallback(HttpServletRequest request);

    boolean isAutomaticLinkingEnabled();

    boolean isUserProvisioningEnabled();

    boolean isProvisionedUserProfileEditable();

    String getAuthorizationEndpoint();

    void onLogout(HttpSession session);

    boolean onUnlink(String username, HttpServletRequest request) throws IdpPluginUnlinkException;
}
