/*
 * Stores each WebAuthn authenticator as one user metadata record owned by its user principal. The
 * record key is WEBAUTHN_CREDENTIAL_ plus the Base64url credential ID, and the value is the
 * converter's JSON. Lookups by credential ID query the metadata by key alone, so a credential ID
 * is expected under at most one user; finding more raises IllegalStateException. Add, delete and
 * counter updates all build the record through authenticatorAsUserMetaData, so username and key
 * are derived the same way each time. The constructor pulls the DAO bean from the application
 * context, which must be available at construction.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository;

import com.webauthn4j.util.Base64UrlUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.directory.model.UserMetaData;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.converter.WebAuthnAuthenticatorImplSerializedDataConverter;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticator;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticatorImpl;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Prinevik User Metadata based implementation of {@link WebAuthnCredentialRepository}
 */
public class WebAuthnCredentialRepositoryImpl implements WebAuthnCredentialRepository {

    /**
     * For credential ID bytes 01 02 03 the key is WEBAUTHN_CREDENTIAL_AQID. The prefix also lets
     * getAuthenticatorsByUsername skip other metadata, such as WEBAUTHN_USER_HANDLE.
     */
    private static final String METADATA_CREDENTIAL_PREFIX = "WEBAUTHN_CREDENTIAL_";

    private final UserMetaDataDao userMetaDataDao;
    private final WebAuthnAuthenticatorImplSerializedDataConverter authenticatorConverter;

    public WebAuthnCredentialRepositoryImpl(WebAuthnAuthenticatorImplSerializedDataConverter authenticatorConverter) {
        this.userMetaDataDao = (UserMetaDataDao) WorkflowUtil.getApplicationContext().getBean("userMetaDataDao");
        this.authenticatorConverter = authenticatorConverter;
    }

    @Override
    public void addAuthenticator(WebAuthnAuthenticator authenticator) throws IllegalArgumentException {
        byte[] credentialId = authenticator.getAttestedCredentialData().getCredentialId();
        // Rejects a credential ID already stored for any user. If duplicates already exist, the
        // IllegalStateException from the lookup propagates instead.
        if (authenticatorExists(credentialId)) {
            throw new IllegalArgumentException("Authenticator already exist!");
        }

        UserMetaData userMetaData = authenticatorAsUserMetaData(authenticator);
        userMetaDataDao.addUserMetaData(userMetaData);
    }

    @Override
    public WebAuthnAuthenticator getAuthenticatorByCredentialId(byte[] credentialId) throws NoSuchElementException, IllegalStateException {
        String credentialIdBase64 = Base64UrlUtil.encodeToString(credentialId);
        Collection<UserMetaData> result = userMetaDataDao.getUserMetaDataByKey(METADATA_CREDENTIAL_PREFIX + credentialIdBase64);
        if (result.isEmpty()) {
            throw new NoSuchElementException("credentialId not found.");
        }
        if (result.size() > 1) {
            throw new IllegalStateException("Found more than one authenticators with the same credential.");
        }
        UserMetaData userMetaData = result.iterator().next();
        return authenticatorConverter.convertJson(userMetaData.getValue());
    }

    @Override
    public List<WebAuthnAuthenticator> getAuthenticatorsByUsername(String user) {
        Collection<UserMetaData> result = userMetaDataDao.getUserMetaDatas(user);
        return result.stream()
                .filter(userMetaData -> userMetaData.getKey().startsWith(METADATA_CREDENTIAL_PREFIX))
                .map(userMetaData -> authenticatorConverter.convertJson(userMetaData.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean deleteAuthenticator(byte[] credentialId) {
        // The stored record is loaded first to learn which user owns the credential, because the
        // DAO deletes by username and key. An unknown ID throws NoSuchElementException instead of
        // returning false.
        WebAuthnAuthenticator authenticator = getAuthenticatorByCredentialId(credentialId);
        UserMetaData userMetaData = authenticatorAsUserMetaData(authenticator);
        return userMetaDataDao.deleteUserMetaData(userMetaData.getUsername(), userMetaData.getKey());
    }

    @Override
    public boolean authenticatorExists(byte[] credentialId) throws IllegalStateException {
        WebAuthnAuthenticator authenticator;
        try {
            authenticator = getAuthenticatorByCredentialId(credentialId);
        } catch (NoSuchElementException e) {
            // Absence maps to false; an IllegalStateException for duplicates is not caught here
            // and reaches the caller.
            return false;
        }

        // After a successful key lookup, this compares the stored credential ID bytes with the
        // requested ones.
        return Arrays.equals(authenticator.getAttestedCredentialData().getCredentialId(), credentialId);
    }

    @Override
    public void updateCounter(byte[] credentialId, long counter) {
        // Loads a fresh copy, changes its counter and writes the whole JSON back under the same
        // username and key. A missing credential throws NoSuchElementException.
        WebAuthnAuthenticator authenticator = getAuthenticatorByCredentialId(credentialId);
        authenticator.setCounter(counter);

        UserMetaData userMetaData = authenticatorAsUserMetaData(authenticator);
        userMetaDataDao.updateUserMetaData(userMetaData);
    }

    private UserMetaData authenticatorAsUserMetaData(WebAuthnAuthenticator authenticator) {
        String username = authenticator.getUserPrincipal();
        String metadataKey = METADATA_CREDENTIAL_PREFIX + Base64UrlUtil.encodeToString(authenticator.getAttestedCredentialData().getCredentialId());

        UserMetaData userMetaData = new UserMetaData();
        userMetaData.setUsername(username);
        userMetaData.setKey(metadataKey);
        // The cast limits storage to WebAuthnAuthenticatorImpl; other implementations fail with
        // ClassCastException.
        userMetaData.setValue(authenticatorConverter.convertJson((WebAuthnAuthenticatorImpl) authenticator));

        return userMetaData;
    }

}
