/*
 * Tests PersistentNonceRepository, which keeps nonces as user metadata rows. As store writes them,
 * each row has the owner's username, a key of KEY_PREFIX plus the nonce, and its expiry as a
 * LocalDateTime string. The tests cover one-time use, invalidation, expiry, unparsable expiry and
 * a nonce held by two users. The helper writes rows directly to produce states generateNonce would
 * not.
 */
package org.prinevik.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.directory.model.UserMetaData;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class PersistentNonceRepositoryTest {

    static GenericApplicationContext context;
    static PersistentNonceRepository nonces;
    static UserMetaDataDao metaData;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        nonces = context.getBean("persistentNonceRepository", PersistentNonceRepository.class);
        metaData = context.getBean("userMetaDataDao", UserMetaDataDao.class);
    }

    /**
     * This bypasses the repository, so the rows can carry a past, unparsable or shared value.
     */
    static void store(String username, String key, String value) {
        UserMetaData row = new UserMetaData();
        row.setUsername(username);
        row.setKey(key);
        row.setValue(value);
        metaData.addUserMetaData(row);
    }

    @Test
    void aNonceNamesItsUserOnceOnly() {
        String nonce = nonces.generateNonce("alice");
        // A generated nonce is 22 characters long. getValue reads the owner without using the
        // nonce up.
        assertEquals(22, nonce.length());
        assertEquals("alice", nonces.getValue(nonce));
        // verifyNonce returns the owner once and consumes the nonce, so the second call gives
        // null.
        assertEquals("alice", nonces.verifyNonce(nonce));
        assertNull(nonces.verifyNonce(nonce));
    }

    @Test
    void invalidatedAndExpiredNoncesAreRefused() {
        // The second argument sets the lifetime explicitly. Invalidating succeeds once and reports
        // false the second time.
        String nonce = nonces.generateNonce("bob", 600);
        assertTrue(nonces.invalidateNonce(nonce));
        assertFalse(nonces.invalidateNonce(nonce));
        assertNull(nonces.getValue(nonce));

        // An expiry one minute in the past makes getValue return null.
        store("bob", PersistentNonceRepository.KEY_PREFIX + "old", LocalDateTime.now().minusMinutes(1).toString());
        assertNull(nonces.getValue("old"));
        // A value that is not a date is also removed by clearExpired, along with the expired row.
        store("bob", PersistentNonceRepository.KEY_PREFIX + "bad", "not a date");
        nonces.clearExpired();
        assertTrue(metaData.getUserMetaDataByKey(PersistentNonceRepository.KEY_PREFIX + "old").isEmpty());
        assertTrue(metaData.getUserMetaDataByKey(PersistentNonceRepository.KEY_PREFIX + "bad").isEmpty());
    }

    @Test
    void aNonceHeldByTwoUsersIsDroppedAndFails() {
        // Both rows carry a valid expiry one hour ahead, so only the shared nonce makes the lookup
        // fail.
        String expiry = LocalDateTime.now().plusHours(1).toString();
        store("carol", PersistentNonceRepository.KEY_PREFIX + "twice", expiry);
        store("dave", PersistentNonceRepository.KEY_PREFIX + "twice", expiry);
        // The first lookup throws, and the null on the second shows the duplicate rows were
        // removed.
        assertThrows(IllegalStateException.class, () -> nonces.getValue("twice"));
        assertNull(nonces.getValue("twice"));
    }
}
