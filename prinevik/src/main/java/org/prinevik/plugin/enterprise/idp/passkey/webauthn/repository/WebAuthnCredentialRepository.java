package org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository;

import java.util.List;
import java.util.NoSuchElementException;

import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticator;

/**
 * Represents a credentials repository for storing and retrieving the authenticators.
 */
public interface WebAuthnCredentialRepository {

    /**
     * Adds an authenticator to the repository.
     *
     * @throws IllegalArgumentException If an authenticator with same id exist.
     */
    void addAuthenticator(WebAuthnAuthenticator authenticator) throws IllegalArgumentException;


    /**
     * Returns the authenticator with the given credential ID.
     *
     * @param credentialId the ID of the credential to look up
     * @return the WebAuthnAuthenticator for the credential
     * @throws NoSuchElementException if no authenticator has the given credential ID
     */
    WebAuthnAuthenticator getAuthenticatorByCredentialId(byte[] credentialId) throws NoSuchElementException, IllegalStateException;

    /**
     * Returns a list of authenticators associated with the given user principal.
     *
     * @param user principal identifying the user
     * @return a list of WebAuthnAuthenticator objects representing the authenticators, empty if none were found.
     */
    List<WebAuthnAuthenticator> getAuthenticatorsByUsername(String user);

    /**
     * Deletes an authenticator from the repository by the given credential ID.
     *
     * @param credentialId the ID of the credential to delete
     * @return {@code true} if the authenticator was successfully deleted, {@code false} otherwise
     */
    boolean deleteAuthenticator(byte[] credentialId);

    /**
     * Checks if an authenticator with the given credential ID exists in the repository.
     *
     * @param credentialId the ID of the credential to check for existence
     * @return {@code true} if an authenticator with the given credential ID exists, {@code false} otherwise
     */
    boolean authenticatorExists(byte[] credentialId) throws IllegalStateException;

    /**
     * Updates the counter of a WebAuthn authenticator with the given credential ID.
     *
     * @param credentialId the ID of the credential to update the counter for
     * @param counter      the new counter value to set for the authenticator
     */
    void updateCounter(byte[] credentialId, long counter);
}
