package org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider;

import com.webauthn4j.data.PublicKeyCredentialRpEntity;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The relying party is the host the browser signs in to: its id and name are the request's server
 * name, so a passkey is bound to that host.
 */
public class RelyingPartyProvider {

    public String getRpId(HttpServletRequest request) {
        return request.getServerName();
    }

    public PublicKeyCredentialRpEntity provide(HttpServletRequest request) {
        return new PublicKeyCredentialRpEntity(getRpId(request), getRpId(request));
    }
}
