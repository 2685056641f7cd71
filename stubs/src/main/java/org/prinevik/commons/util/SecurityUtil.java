// Stand-in for the platform core's security utility: values sent to the browser are encrypted in an
// envelope (AES-GCM with the key of setting wflow.security.key, else one made at start).
package org.prinevik.commons.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    private static final String ENVELOPE = "{enc}";
    private static final SecureRandom random = new SecureRandom();
    private static final SecretKeySpec key;

    static {
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        String setting = System.getProperty("wflow.security.key");
        try {
            if (setting != null) {
                secret = MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        key = new SecretKeySpec(secret, "AES");
    }

    public static boolean hasSecurityEnvelope(String content) {
        return content != null && content.startsWith(ENVELOPE);
    }

    public static String encrypt(String content) {
        if (content == null || hasSecurityEnvelope(content)) {
            return content;
        }
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return ENVELOPE + Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain value of an enveloped one; a value without the envelope is returned as it is. */
    public static String decrypt(String content) {
        if (!hasSecurityEnvelope(content)) {
            return content;
        }
        try {
            byte[] data = Base64.getUrlDecoder().decode(content.substring(ENVELOPE.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.debug(SecurityUtil.class.getName(), "Cannot decrypt value");
            return "";
        }
    }

    /** A nonce for the attributes, valid for the given hours: its expiry and an HMAC over both with the key. */
    public static String generateNonce(String[] attributes, int lifepanHour) {
        long expiry = System.currentTimeMillis() + lifepanHour * 3600000L;
        return expiry + "." + nonceMac(expiry, attributes);
    }

    /** True when the nonce was made for these attributes and has not expired. */
    public static boolean verifyNonce(String nonce, String[] attributes) {
        if (nonce == null || nonce.indexOf('.') < 0) {
            return false;
        }
        try {
            long expiry = Long.parseLong(nonce.substring(0, nonce.indexOf('.')));
            return expiry > System.currentTimeMillis() && MessageDigest.isEqual(
                    nonceMac(expiry, attributes).getBytes(StandardCharsets.UTF_8), nonce.substring(nonce.indexOf('.') + 1).getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String nonceMac(long expiry, String[] attributes) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
            mac.update(Long.toString(expiry).getBytes(StandardCharsets.UTF_8));
            for (String attribute : attributes) {
                mac.update((byte) 0);
                mac.update(String.valueOf(attribute).getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file name with path climbing ("..") and leading separators taken out. */
    public static String normalizedFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String normalized = fileName.replace("\\", "/").replaceAll("(^|/)\\.\\.(?=/|$)", "$1");
        return normalized.replaceAll("/{2,}", "/").replaceAll("^/+", "");
    }

    /** The value when it holds no markup or quote character (< > " '); else null. */
    public static String validateStringInput(String value) {
        return validateInput(value, "^[^<>\"']*$");
    }

    /** The value when it matches the pattern; else null. */
    public static String validateInput(String value, String regex) {
        return (value != null && value.matches(regex)) ? value : null;
    }

    /** The name of the request parameter that carries the CSRF token. */
    public static String getCsrfTokenName() {
        return "_csrf";
    }

    /** The CSRF token of the request's session, made on first use. */
    public static String getCsrfTokenValue(jakarta.servlet.http.HttpServletRequest request) {
        jakarta.servlet.http.HttpSession session = request.getSession();
        String token = (String) session.getAttribute(getCsrfTokenName());
        if (token == null) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            session.setAttribute(getCsrfTokenName(), token);
        }
        return token;
    }
}
