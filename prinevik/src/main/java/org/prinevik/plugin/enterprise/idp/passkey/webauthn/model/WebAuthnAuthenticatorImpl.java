/*
 * A webauthn4j authenticator record extended with two strings fixed at construction, the display
 * name its owner chose and the username it belongs to, while every WebAuthn value goes unchanged
 * to the superclass.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn.model;

import com.webauthn4j.authenticator.AuthenticatorImpl;
import com.webauthn4j.data.AuthenticatorTransport;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.statement.AttestationStatement;
import com.webauthn4j.data.extension.authenticator.AuthenticationExtensionsAuthenticatorOutputs;
import com.webauthn4j.data.extension.authenticator.RegistrationExtensionAuthenticatorOutput;
import com.webauthn4j.data.extension.client.AuthenticationExtensionsClientOutputs;
import com.webauthn4j.data.extension.client.RegistrationExtensionClientOutput;

import java.util.Set;

public class WebAuthnAuthenticatorImpl extends AuthenticatorImpl implements WebAuthnAuthenticator {

    /**
     * This class offers no setters for these two, so they keep the values given to the
     * constructor. Any mutable state lives only in the inherited fields.
     */
    private final String name;
    private final String userPrincipal;

    public WebAuthnAuthenticatorImpl(String name, String userPrincipal, AttestedCredentialData attestedCredentialData, AttestationStatement attestationStatement, long counter,
            Set<AuthenticatorTransport> transports, AuthenticationExtensionsClientOutputs<RegistrationExtensionClientOutput> clientExtensions,
            AuthenticationExtensionsAuthenticatorOutputs<RegistrationExtensionAuthenticatorOutput> authenticatorExtensions) {
        // The six WebAuthn values must reach the superclass before the fields are assigned, as
        // Java requires the super call first. Transports and both extension sets may be null; the
        // converter passes null whenever none were stored.
        super(attestedCredentialData, attestationStatement, counter, transports, clientExtensions, authenticatorExtensions);
        this.name = name;
        this.userPrincipal = userPrincipal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUserPrincipal() {
        return userPrincipal;
    }
}
