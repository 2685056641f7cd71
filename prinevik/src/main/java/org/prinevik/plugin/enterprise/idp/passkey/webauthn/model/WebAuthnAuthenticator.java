package org.prinevik.plugin.enterprise.idp.passkey.webauthn.model;

import com.webauthn4j.authenticator.Authenticator;

/**
 * A registered passkey: the WebAuthn authenticator record with the name its owner gave it and the
 * username it signs in.
 */
public interface WebAuthnAuthenticator extends Authenticator {

    String getName();

    String getUserPrincipal();
}
