/*
 * Builds the options the browser needs to register a new passkey for a username. It takes the
 * user's handle from the handle repository and lists the user's existing credentials as excluded,
 * so an authenticator already registered to them is not registered again. It also calls
 * generateNewChallenge, which replaces any challenge already pending in the session. So only the
 * challenge from the latest options request, in this class or AssertionOptionsProvider, can be
 * checked through ServerPropertyProvider. TIMEOUT is also used by AssertionOptionsProvider.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider;

import com.webauthn4j.data.AttestationConveyancePreference;
import com.webauthn4j.data.AuthenticatorSelectionCriteria;
import com.webauthn4j.data.PublicKeyCredentialCreationOptions;
import com.webauthn4j.data.PublicKeyCredentialDescriptor;
import com.webauthn4j.data.PublicKeyCredentialParameters;
import com.webauthn4j.data.PublicKeyCredentialType;
import com.webauthn4j.data.PublicKeyCredentialUserEntity;
import com.webauthn4j.data.ResidentKeyRequirement;
import com.webauthn4j.data.UserVerificationRequirement;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnChallengeRepository;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnCredentialRepository;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnUserHandleRepository;

/**
 * Creation options for registering a passkey of a user: a fresh challenge in the session, the
 * user's handle, a discoverable credential, and the user's own credentials excluded.
 */
public class AttestationOptionsProvider {

    /**
     * WebAuthn timeouts are in milliseconds, so this is 60 seconds for both registering and
     * signing in.
     */
    public static final long TIMEOUT = 60000L;

    private final WebAuthnUserHandleRepository webAuthnUserHandleRepository;
    private final WebAuthnChallengeRepository webAuthnChallengeRepository;
    private final WebAuthnCredentialRepository webAuthnCredentialRepository;
    private final RelyingPartyProvider relyingPartyProvider;

    public AttestationOptionsProvider(WebAuthnUserHandleRepository webAuthnUserHandleRepository, WebAuthnChallengeRepository webAuthnChallengeRepository, WebAuthnCredentialRepository webAuthnCredentialRepository, RelyingPartyProvider relyingPartyProvider) {
        this.webAuthnUserHandleRepository = webAuthnUserHandleRepository;
        this.webAuthnChallengeRepository = webAuthnChallengeRepository;
        this.webAuthnCredentialRepository = webAuthnCredentialRepository;
        this.relyingPartyProvider = relyingPartyProvider;
    }

    public PublicKeyCredentialCreationOptions provide(HttpServletRequest request, String username) {
        // The username serves as both the account name and the display name the authenticator may
        // show.
        PublicKeyCredentialUserEntity user = new PublicKeyCredentialUserEntity(webAuthnUserHandleRepository.getUserHandle(username), username, username);
        // The algorithms are listed in order of preference: ES256 first, with RS256 for
        // authenticators that lack it.
        List<PublicKeyCredentialParameters> parameters = Arrays.asList(
                new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.ES256),
                new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.RS256));
        // Each stored credential becomes a descriptor with its id and recorded transports, which
        // may be null. A user with no passkeys gives an empty list, which excludes nothing.
        List<PublicKeyCredentialDescriptor> excluded = webAuthnCredentialRepository.getAuthenticatorsByUsername(username).stream()
                .map(a -> new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY, a.getAttestedCredentialData().getCredentialId(), a.getTransports()))
                .collect(Collectors.toList());
        // A null attachment accepts both built-in and roaming authenticators. Requiring a resident
        // key makes the credential discoverable, which sign-in depends on because its allowed list
        // is empty.
        AuthenticatorSelectionCriteria selection = new AuthenticatorSelectionCriteria(null, ResidentKeyRequirement.REQUIRED, UserVerificationRequirement.PREFERRED);
        // With conveyance NONE, the browser is asked for no attestation. The final null means no
        // extensions are requested.
        return new PublicKeyCredentialCreationOptions(relyingPartyProvider.provide(request), user, webAuthnChallengeRepository.generateNewChallenge(request),
                parameters, TIMEOUT, excluded, selection, AttestationConveyancePreference.NONE, null);
    }
}
