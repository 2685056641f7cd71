package org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider;

import com.webauthn4j.data.PublicKeyCredentialRequestOptions;
import com.webauthn4j.data.UserVerificationRequirement;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnChallengeRepository;

/**
 * Request options for signing in with a passkey: a fresh challenge in the session and no allowed
 * list, so the authenticator offers the discoverable credentials it holds for this relying party.
 */
public class AssertionOptionsProvider {

    private final WebAuthnChallengeRepository webAuthnChallengeRepository;
    private final RelyingPartyProvider relyingPartyProvider;

    public AssertionOptionsProvider(WebAuthnChallengeRepository webAuthnChallengeRepository, RelyingPartyProvider relyingPartyProvider) {
        this.webAuthnChallengeRepository = webAuthnChallengeRepository;
        this.relyingPartyProvider = relyingPartyProvider;
    }

    public PublicKeyCredentialRequestOptions provide(HttpServletRequest request) {
        return new PublicKeyCredentialRequestOptions(webAuthnChallengeRepository.generateNewChallenge(request), AttestationOptionsProvider.TIMEOUT,
                relyingPartyProvider.getRpId(request), Collections.emptyList(), UserVerificationRequirement.PREFERRED, null);
    }
}
