package org.prinevik.directory.idp.repository;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.directory.idp.model.IdentityProviderLinkedUser;
import org.prinevik.directory.model.UserMetaData;

/**
 * Repository responsible for managing linked identity providers that's associated to prinevikPrincipal
 * Data is persisted in user metadata
 *
 */
public class LinkedIdentityProviderRepository {
    /**
     * Each link is one user metadata entry keyed by this prefix plus the plugin uuid, with the
     * provider principal as its value. The user's default is stored under this prefix plus
     * "default".
     */
    private static final String KEY_PREFIX = "LinkedIdentityProvider_";

    private final UserMetaDataDao userMetaDataDao;

    public LinkedIdentityProviderRepository(UserMetaDataDao userMetaDataDao) {
        this.userMetaDataDao = userMetaDataDao;
    }

    /**
     * Links an identityProviderPrincipal to a prinevikPrincipal
     *
     * @param prinevikUser
     *      The username of the user in this Prinevik instance
     * @param pluginUuid
     *      The unique identifier of the plugin
     * @param identityProviderPrincipal
     *      The username of the user from the third-party IDP
     * @return true if it executes successfully
     */
    public boolean add(String prinevikUser, String pluginUuid, String identityProviderPrincipal) {
        UserMetaData userMetaData = new UserMetaData();
        userMetaData.setUsername(prinevikUser);
        userMetaData.setKey(KEY_PREFIX + pluginUuid);
        userMetaData.setValue(identityProviderPrincipal);

        return userMetaDataDao.addUserMetaData(userMetaData);
    }

    /**
     * Retrieves linked data for one or all users
     *
     * @param pluginUuid
     *      The unique identifier of the plugin
     * @param claimUsername
     *      The username to identify from the third-party IDP
     * @return A list of {@link IdentityProviderLinkedUser} which contains all the information
     */
    public List<IdentityProviderLinkedUser> get(String pluginUuid, String claimUsername) {
        // Matches on both key and value, so every Prinevik user linked to the same provider principal
        // is returned. The plugin uuid is recovered by stripping the prefix from the key.
        return userMetaDataDao.getUserMetaDatasByKeyValue(KEY_PREFIX + pluginUuid, claimUsername)
              .stream()
              .map(userMetaData -> new IdentityProviderLinkedUser(userMetaData.getUsername(),
                      userMetaData.getKey().replaceFirst(KEY_PREFIX, ""),
                      userMetaData.getValue()))
              .collect(Collectors.toList());
    }

    /**
     * Returns the set of unique identifier of linked plugins
     *
     * @return The set of unique identifier of linked plugins
     */
    public Set<String> getByPrinevikUsername(String prinevikUsername) {
        // The default entry shares the prefix, so it is left out.
        return userMetaDataDao.getUserMetaDatas(prinevikUsername)
                .stream()
                .filter(userMetaData -> userMetaData.getKey().startsWith(KEY_PREFIX) && !userMetaData.getKey().equals(KEY_PREFIX + "default"))
                .map(userMetaData -> userMetaData.getKey().replaceFirst(KEY_PREFIX, ""))
                .collect(Collectors.toSet());
    }

    /**
     * Removes a linked user from the internal database
     *
     * @param prinevikUser
     *      The username of the user in this Prinevik instance
     * @param pluginUuid
     *      The unique identifier of the plugin
     * @return true if it executes successfully
     */
    public boolean remove(String prinevikUser, String pluginUuid) {
        return userMetaDataDao.deleteUserMetaData(prinevikUser, KEY_PREFIX + pluginUuid);
    }

    /**
     * Stores the default plugin uuid as a metadata entry under the fixed "default" key.
     */
    public boolean setDefault(String prinevikUser, String pluginUuid) {
        UserMetaData userMetaData = new UserMetaData();
        userMetaData.setUsername(prinevikUser);
        userMetaData.setKey(KEY_PREFIX + "default");
        userMetaData.setValue(pluginUuid);

        return userMetaDataDao.addUserMetaData(userMetaData);
    }

    public String getDefault(String prinevikUser) {
        UserMetaData userMetaData = userMetaDataDao.getUserMetaData(prinevikUser, KEY_PREFIX + "default");
        // Empty string, not null, when the user has no default.
        return (userMetaData == null) ? "" : userMetaData.getValue();
    }
}
