// Stand-in for the platform core: the usual base of an identity provider plugin, holding its uuid.
package org.prinevik.directory.model.idp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class AbstractIdentityProviderPlugin extends ExtDefaultPlugin implements IdentityProviderPlugin {

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** The platform's callback route of this configured provider, on the request's host. */
    public String getCallbackUrl(HttpServletRequest request) {
        String base = (request == null) ? "" : request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        return base + "/web/idp/" + getUuid() + "/callback";
    }

    /** The platform's own link button, unless a provider brings its own template. */
    public IdpLoginButtonTemplate getLoginButtonTemplate() {
        return new IdpLoginButtonTemplate(true, null);
    }

    public boolean isAutomaticLinkingEnabled() {
        return false;
    }

    public boolean isUserProvisioningEnabled() {
        return false;
    }

    public boolean isProvisionedUserProfileEditable() {
        return false;
    }

    public String getAuthorizationEndpoint() {
        return getCallbackUrl(null);
    }

    public void onLogout(HttpSession session) {
    }
}
