package org.prinevik.plugin.enterprise.idp.passkey.webauthn;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Byte helpers for WebAuthn values.
 */
public class WebAuthnUtil {

    private WebAuthnUtil() {
    }

    /**
     * The 16 bytes of the UUID, most significant half first.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
