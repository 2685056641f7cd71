/*
 * Gives each user a stable WebAuthn user handle, kept in user metadata under WEBAUTHN_USER_HANDLE
 * as Base64url text and created from a random UUID on first request.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository;

import com.webauthn4j.util.Base64UrlUtil;

import java.util.UUID;

import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.directory.model.UserMetaData;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.WebAuthnUtil;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * User handle repository based on Prinevik user metadata.
 */
public class WebAuthnUserHandleRepository {

    public static final String METADATA_USER_HANDLE_KEY = "WEBAUTHN_USER_HANDLE";

    private final UserMetaDataDao userMetaDataDao;

    public WebAuthnUserHandleRepository() {
        this.userMetaDataDao = (UserMetaDataDao) WorkflowUtil.getApplicationContext().getBean("userMetaDataDao");
    }

    public byte[] getUserHandle(String username) {
        UserMetaData userMetaData = this.userMetaDataDao.getUserMetaData(username, METADATA_USER_HANDLE_KEY);
        if (userMetaData == null) {
            // There is no stored handle yet, so one is created and saved; later calls decode the
            // saved value back to the same bytes.
            return generateUserHandle(username);
        }
        return Base64UrlUtil.decode(userMetaData.getValue());
    }

    private byte[] generateUserHandle(String username) {
        UUID uuid =  UUID.randomUUID();
        // WebAuthnUtil turns the UUID into bytes. The raw bytes are returned, while only their
        // Base64url form is persisted.
        byte[] uuidBytes = WebAuthnUtil.uuidToBytes(uuid);
        String uuidBytesBase64Url = Base64UrlUtil.encodeToString(uuidBytes);

        UserMetaData userMetaData = new UserMetaData();
        userMetaData.setUsername(username);
        userMetaData.setKey(METADATA_USER_HANDLE_KEY);
        userMetaData.setValue(uuidBytesBase64Url);

        userMetaDataDao.addUserMetaData(userMetaData);

        return uuidBytes;
    }

}
