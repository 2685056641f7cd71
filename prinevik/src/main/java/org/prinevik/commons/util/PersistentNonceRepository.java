/*
 * Issues random single-use tokens and stores each one as a user metadata row. The row's key is the
 * prefix plus the token, its value is the ISO-8601 expiry time, and it belongs to the given
 * username. generateNonce creates a token. verifyNonce consumes it: it reads the owning username
 * through getValue, deletes the row through invalidateNonce, then removes expired rows through
 * clearExpired. Each database call looks up the DAO bean from the application context at the time
 * of the call.
 */
package org.prinevik.commons.util;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.directory.model.UserMetaData;

/**
 * Token store used for validation of single use tokens, based on stored values
 */
public class PersistentNonceRepository {

    /**
     * One hour, used when generateNonce is called without a lifespan.
     */
    public static final int DEFAULT_TIME_TO_LIVE = 3600; // in seconds
    /**
     * Every stored key starts with this prefix, so clearExpired can fetch all token rows with one
     * prefix query and leave other metadata alone.
     */
    public static final String KEY_PREFIX = "NonceRepository_";
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Time of the previous sweep, null until clearExpired first runs, which happens in the
     * constructor.
     */
    private LocalDateTime lastClear;
    
    public PersistentNonceRepository(UserMetaDataDao userMetaDataDao) {
        clearExpired();
    }

    public String generateNonce(String username) {
        return generateNonce(username, DEFAULT_TIME_TO_LIVE);
    }

    public String generateNonce(String username, long lifespan) {
        String nonce = getRandomNonce();
        // Expiry uses local wall-clock time, so a lifespan of 60 means one minute from now;
        // toString writes the ISO form that LocalDateTime.parse reads back in getValue and
        // clearExpired.
        LocalDateTime expiry = LocalDateTime.now().plus(Duration.ofSeconds(lifespan));
        UserMetaData userMetaData = new UserMetaData();
        userMetaData.setUsername(username);
        userMetaData.setKey(KEY_PREFIX + nonce);
        userMetaData.setValue(expiry.toString());
        
        UserMetaDataDao userMetaDataDao = (UserMetaDataDao) AppUtil.getApplicationContext().getBean("userMetaDataDao");
        userMetaDataDao.addUserMetaData(userMetaData);
        return nonce;
    }

    /**
     * Returns the username, or null when the token is unknown or expired. The row is deleted in
     * every case, so a second call with the same token returns null.
     */
    public String verifyNonce(String nonce) throws IllegalStateException {
        String value = getValue(nonce);
        invalidateNonce(nonce);
        clearExpired();
        return value;
    }
    
    public String getValue(String nonce) throws IllegalStateException {
        UserMetaDataDao userMetaDataDao = (UserMetaDataDao) AppUtil.getApplicationContext().getBean("userMetaDataDao");
        Collection<UserMetaData> list = userMetaDataDao.getUserMetaDataByKey(KEY_PREFIX + nonce);
        if (list != null && !list.isEmpty()) {
            // If more than one row shares the key, all of them are deleted and the token is
            // rejected, so neither copy can be used later.
            if (list.size() > 1) {
                for (UserMetaData userMetaData : list) {
                    // stored keys already carry the prefix
                    userMetaDataDao.deleteUserMetaDataByKey(userMetaData.getKey());
                }
                throw new IllegalStateException("Multiple same nonce exist in database");
            }
            UserMetaData userMetaData = list.iterator().next();
            String expiryString = userMetaData.getValue();
            // A malformed stored value makes parse throw DateTimeParseException to the caller,
            // unlike clearExpired, which catches it.
            LocalDateTime expiry = LocalDateTime.parse(expiryString);
            boolean isExpired = LocalDateTime.now().isAfter(expiry);
            // An expired row returns null but stays stored until invalidateNonce or a later sweep
            // removes it.
            return (isExpired) ? null : userMetaData.getUsername();
        }
        return null;
    }

    public boolean invalidateNonce(String nonce) {
        UserMetaDataDao userMetaDataDao = (UserMetaDataDao) AppUtil.getApplicationContext().getBean("userMetaDataDao");
        return userMetaDataDao.deleteUserMetaDataByKey(KEY_PREFIX + nonce);
    }
    
    public void clearExpired() {
        LocalDateTime now = LocalDateTime.now();
        if (lastClear == null || now.isAfter(lastClear)) {
            UserMetaDataDao userMetaDataDao = (UserMetaDataDao) AppUtil.getApplicationContext().getBean("userMetaDataDao");
            Collection<UserMetaData> list = userMetaDataDao.getUserMetaDataByKeyPrefix(KEY_PREFIX);
            
            if (list != null) {
                list.forEach(userMetaData -> {
                    boolean delete = false;
                    try {
                        LocalDateTime expiry = LocalDateTime.parse(userMetaData.getValue());
                        if (now.isAfter(expiry)) {
                            delete = true;
                        }
                    } catch (DateTimeParseException e) {
                        // A value that cannot be parsed as a date is treated as expired and
                        // deleted, so a corrupt row does not survive sweeps.
                        delete = true;
                    } finally {
                        if (delete) {
                            userMetaDataDao.deleteUserMetaDataByKey(userMetaData.getKey());
                        }
                    }
                });
            }
        }
        lastClear = now;
    }
    
    private String getRandomNonce() {
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        // 16 random bytes (128 bits) encode to 22 URL-safe Base64 characters with no '=' padding,
        // so the token can appear in a URL or key without escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
