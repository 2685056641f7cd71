/*
 * Keeps WebAuthn authenticators in process memory as JSON strings, grouped per user and keyed by
 * the Base64url form of each credential ID. On write, an authenticator is converted to its
 * serialized-data form and then to JSON. On read, the JSON is parsed back and converted, so each
 * caller gets a fresh object rather than the stored one. Changing a returned authenticator has no
 * effect until it is written back, which is how the counter update works.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository;

import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.util.Base64UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

import org.prinevik.plugin.enterprise.idp.passkey.webauthn.converter.WebAuthnAuthenticatorImplSerializedDataConverter;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticator;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticatorImpl;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticatorImplSerializedData;

public class InMemoryWebAuthnCredentialRepository implements WebAuthnCredentialRepository {

    /**
     * The outer key is the user principal string, the inner key is the Base64url credential ID,
     * and the value is the authenticator JSON. A credential can only be found by scanning all
     * inner maps.
     */
    private final Map<String, Map<String, String>> credMap = new HashMap<>();
    private final ObjectConverter objectConverter;
    private final WebAuthnAuthenticatorImplSerializedDataConverter authenticatorConverter;

    public InMemoryWebAuthnCredentialRepository(ObjectConverter objectConverter, WebAuthnAuthenticatorImplSerializedDataConverter authenticatorConverter) {
        this.objectConverter = objectConverter;
        this.authenticatorConverter = authenticatorConverter;

        credMap.put("admin", new HashMap<>());
    }

    @Override
    public void addAuthenticator(WebAuthnAuthenticator authenticator) throws IllegalArgumentException {
        String username = authenticator.getUserPrincipal().toString();
        // The ID is encoded to a string because byte arrays compare by identity, so raw bytes
        // could not serve as map keys that match a later lookup.
        String credentialId = Base64UrlUtil.encodeToString(authenticator.getAttestedCredentialData().getCredentialId());
        String serialisedAuthenticator = serializeAuthenticator(authenticator);
        System.out.println("addAuthenticator: " + serialisedAuthenticator);
        // Put replaces any entry with the same credential ID for this user instead of rejecting
        // it, and updateCounter relies on this to overwrite the stored copy.
        credMap.computeIfAbsent(username, k -> new HashMap<>())
                .put(credentialId, serialisedAuthenticator);
    }

    @Override
    public WebAuthnAuthenticator getAuthenticatorByCredentialId(byte[] credentialId) throws NoSuchElementException {
        // Checks each user's map in turn and takes the first match; if nothing matches, a
        // NoSuchElementException is thrown.
        String serialisedAuthenticator = this.credMap.values().stream()
                .map(innerMap -> innerMap.get(Base64UrlUtil.encodeToString(credentialId)))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("credentialId not found."));
        System.out.println("getAuthenticatorByCredentialId: " + serialisedAuthenticator);
        return deserializeAuthenticator(serialisedAuthenticator);
    }

    @Override
    public List<WebAuthnAuthenticator> getAuthenticatorsByUsername(String user) {
        // An unknown user gets an empty map added to credMap and receives an empty list.
        return this.credMap.computeIfAbsent(user, k -> new HashMap<>())
                .values().stream()
                .map(auth -> {
                    System.out.println("getAuthenticatorsByUsername: " + auth);
                    return deserializeAuthenticator(auth);
                })
                .collect(Collectors.toList());
    }

    @Override
    public boolean deleteAuthenticator(byte[] credentialId) {
        return true;
    }

    @Override
    public boolean authenticatorExists(byte[] credentialId) {
        return this.credMap.values().stream()
                .anyMatch(innerMap -> innerMap.get(Base64UrlUtil.encodeToString(credentialId)) != null);
    }

    @Override
    public void updateCounter(byte[] credentialId, long counter) throws NoSuchElementException {
        // Works on a deserialized copy, so the counter change only reaches the store when
        // addAuthenticator re-serializes it under the same user and credential ID.
        WebAuthnAuthenticator webAuthnAuthenticator = getAuthenticatorByCredentialId(credentialId);
        webAuthnAuthenticator.setCounter(counter);
        addAuthenticator(webAuthnAuthenticator);
    }

    private WebAuthnAuthenticator deserializeAuthenticator(String authenticatorJson) throws IllegalArgumentException {
        WebAuthnAuthenticatorImplSerializedData data = objectConverter.getJsonConverter().readValue(authenticatorJson, WebAuthnAuthenticatorImplSerializedData.class);
        // A null result from the JSON converter is reported as IllegalArgumentException instead of
        // being passed on to the authenticator converter.
        if (data == null) {
            throw new IllegalArgumentException("Malformed authenticatorJson");
        }
        return authenticatorConverter.convert(data);
    }

    private String serializeAuthenticator(WebAuthnAuthenticator authenticator) {
        // The cast means only WebAuthnAuthenticatorImpl instances can be stored; any other
        // implementation fails with ClassCastException.
        return objectConverter.getJsonConverter().writeValueAsString(authenticatorConverter.convert((WebAuthnAuthenticatorImpl) authenticator));
    }
}
