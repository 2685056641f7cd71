/*
 * Wires the passkey WebAuthn components together by hand, creating each collaborator on first
 * request and caching it in a static field. Accessors call one another for their dependencies, so
 * asking for webAuthnService builds the whole graph: the WebAuthn manager, credential and
 * challenge repositories, the attestation and assertion option providers, server properties and
 * the object converter, plus a nonce repository and directory manager taken from the application
 * context. Several objects are handed the same challenge repository, relying party provider and
 * converter instances, so they work on shared objects rather than separate copies.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.converter.util.ObjectConverter;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.PersistentNonceRepository;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.converter.WebAuthnAuthenticatorImplSerializedDataConverter;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.converter.jackson.WebAuthnJSONModule;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider.AssertionOptionsProvider;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider.AttestationOptionsProvider;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider.RelyingPartyProvider;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider.ServerPropertyProvider;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnChallengeRepository;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnCredentialRepository;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnCredentialRepositoryImpl;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnNonceRepository;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnUserHandleRepository;

public class WebAuthnBeanProvider {

    /**
     * Only static accessors are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private WebAuthnBeanProvider() {
    }

    /**
     * Each field stays null until its accessor first runs and is then returned on every later
     * call, so all callers share one instance.
     */
    private static RelyingPartyProvider relyingPartyProvider;
    private static WebAuthnUserHandleRepository webAuthnUserHandleRepository;
    private static WebAuthnChallengeRepository webAuthnChallengeRepository;
    private static ServerPropertyProvider serverPropertyProvider;
    private static WebAuthnNonceRepository webAuthnNonceRepository;
    private static ObjectConverter objectConverter;
    private static WebAuthnAuthenticatorImplSerializedDataConverter webAuthnAuthenticatorImplSerializedDataConverter;
    private static WebAuthnCredentialRepository webAuthnCredentialRepository;
    private static WebAuthnManager webAuthnManager;
    private static AttestationOptionsProvider attestationOptionsProvider;
    private static AssertionOptionsProvider assertionOptionsProvider;
    private static WebAuthnService webAuthnService;

    public static RelyingPartyProvider relyingPartyProvider() {
        if (relyingPartyProvider == null) {
            relyingPartyProvider = new RelyingPartyProvider();
        }
        return relyingPartyProvider;
    }

    public static WebAuthnUserHandleRepository webAuthnUserHandleRepository() {
        if (webAuthnUserHandleRepository == null) {
            webAuthnUserHandleRepository = new WebAuthnUserHandleRepository();
        }
        return webAuthnUserHandleRepository;
    }

    public static WebAuthnChallengeRepository webAuthnChallengeRepository() {
        if (webAuthnChallengeRepository == null) {
            webAuthnChallengeRepository = new WebAuthnChallengeRepository();
        }
        return webAuthnChallengeRepository;
    }

    public static ServerPropertyProvider serverPropertyProvider() {
        if (serverPropertyProvider == null) {
            // Gets the same challenge repository instance that the option providers and the
            // service receive.
            serverPropertyProvider = new ServerPropertyProvider(webAuthnChallengeRepository());
        }
        return serverPropertyProvider;
    }

    public static WebAuthnNonceRepository webAuthnNonceRepository() {
        if (webAuthnNonceRepository == null) {
            webAuthnNonceRepository = new WebAuthnNonceRepository();
        }
        return webAuthnNonceRepository;
    }

    public static ObjectConverter objectConverter() {
        if (objectConverter == null) {
            // configure JSON and CBOR mappers
            ObjectMapper jsonMapper = new ObjectMapper();
            ObjectMapper cborMapper = new ObjectMapper(new CBORFactory());
            // Only the JSON mapper gets the custom module; the CBOR mapper keeps Jackson's
            // defaults.
            jsonMapper.registerModule(new WebAuthnJSONModule());

            // combine two mappers
            objectConverter = new ObjectConverter(jsonMapper, cborMapper);
        }
        return objectConverter;
    }

    public static WebAuthnAuthenticatorImplSerializedDataConverter webAuthnAuthenticatorImplSerializedDataConverter() {
        if (webAuthnAuthenticatorImplSerializedDataConverter == null) {
            // Built on the shared converter, so stored authenticator data goes through the same
            // mapper setup as the WebAuthn manager.
            webAuthnAuthenticatorImplSerializedDataConverter = new WebAuthnAuthenticatorImplSerializedDataConverter(objectConverter());
        }
        return webAuthnAuthenticatorImplSerializedDataConverter;
    }

    public static WebAuthnCredentialRepository webAuthnCredentialRepository() {
        if (webAuthnCredentialRepository == null) {
            // Callers see the repository interface; the implementation is given the serialized
            // data converter above.
            webAuthnCredentialRepository = new WebAuthnCredentialRepositoryImpl(webAuthnAuthenticatorImplSerializedDataConverter());
        }
        return webAuthnCredentialRepository;
    }

    public static WebAuthnManager webAuthnManager() {
        if (webAuthnManager == null) {
            // The non-strict variant from webauthn4j accepts attestation statements without
            // checking their trust chain, and parses data with the shared converter.
            webAuthnManager = WebAuthnManager.createNonStrictWebAuthnManager(objectConverter());
        }
        return webAuthnManager;
    }

    public static AttestationOptionsProvider attestationOptionsProvider() {
        if (attestationOptionsProvider == null) {
            // Registration options need the user handle and credential repositories in addition to
            // the shared challenge repository and relying party.
            attestationOptionsProvider = new AttestationOptionsProvider(webAuthnUserHandleRepository(), webAuthnChallengeRepository(), webAuthnCredentialRepository(), relyingPartyProvider());
        }
        return attestationOptionsProvider;
    }

    public static AssertionOptionsProvider assertionOptionsProvider() {
        if (assertionOptionsProvider == null) {
            // Login options need only the shared challenge repository and relying party.
            assertionOptionsProvider = new AssertionOptionsProvider(webAuthnChallengeRepository(), relyingPartyProvider());
        }
        return assertionOptionsProvider;
    }

    public static WebAuthnService webAuthnService() {
        if (webAuthnService == null) {
            // The two beans are looked up by name only on the first call, so the application
            // context must be available by then and the service keeps these instances afterwards.
            PersistentNonceRepository nonceRepository = (PersistentNonceRepository) AppUtil.getApplicationContext().getBean("persistentNonceRepository");
            DirectoryManager directoryManager = (DirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
            webAuthnService = new WebAuthnService(webAuthnManager(), webAuthnCredentialRepository(), webAuthnChallengeRepository(),
                    attestationOptionsProvider(), assertionOptionsProvider(), serverPropertyProvider(),
                    objectConverter(), nonceRepository, directoryManager);            
        }
        return webAuthnService;
    }
}
