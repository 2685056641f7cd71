package org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository;

import com.webauthn4j.util.Base64UrlUtil;

import java.security.SecureRandom;

import javax.cache.Cache;

import org.prinevik.apps.app.service.AppUtil;

/**
 * Represents a repository for storing and verifying nonces for users.
 */
public class WebAuthnNonceRepository {

    /**
     * Nonces live in a shared named cache, so their lifetime follows that cache's configuration.
     */
    private final Cache cache;
    private final SecureRandom sr = new SecureRandom();

    public WebAuthnNonceRepository() {
        cache = AppUtil.getCache("org.prinevik.cache.WEBAUTHN_NONCE_CACHE");
    }

    /**
     * Gets a nonce for the specified key. If no nonce is cached for the key
     * it will be generated and stored for further verification.
     *
     * @param key to identify user
     * @return the nonce for the user
     */
    public String getNonce(String key) {
        // An existing nonce is reused, so repeated calls for one key return the same value until
        // it is invalidated or evicted.
        String nonce = (String) cache.get(key);
        if (nonce != null) {
            return nonce;
        }

        // 8 random bytes encode to 11 Base64url characters without padding.
        byte[] nonceBytes = new byte[8];
        sr.nextBytes(nonceBytes);
        nonce = Base64UrlUtil.encodeToString(nonceBytes);
        cache.put(key, nonce);

        return nonce;
    }

    /**
     * Verifies a nonce against the one cached for the key.
     *
     * @param nonceFromClient the nonce to verify
     * @return {@code true} if the nonce is valid, {@code false} otherwise
     */
    public boolean verifyNonce(String key, String nonceFromClient) {
        String cachedNonce = (String) cache.get(key);
        // A missing or evicted entry never verifies. Verifying does not consume the nonce, so
        // invalidateNonce must be called separately.
        return cachedNonce != null && cachedNonce.equals(nonceFromClient);
    }

    /**
     * Invalidate a nonce for a session.
     *
     * @return {@code true} if the nonce is invalidated, {@code false} otherwise
     */
    public boolean invalidateNonce(String key) {
        return cache.remove(key);
    }
}
