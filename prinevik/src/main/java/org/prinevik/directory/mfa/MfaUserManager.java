/*
 * Keeps each user's MFA enrolments as user metadata rows keyed "LinkedMfa_" plus the plugin class
 * name, with the plugin's secret as the value. Whether a user needs MFA is decided by intersecting
 * those enrolments with the plugins that are both installed and configured in MfaPluginRepository.
 * The repository is reached through the MfaManagerImpl given to setMfaManager, which must be set
 * before isMfaRequired or getAvailableUserRegisteredMfaList runs. Login calls are passed on to
 * UserAuthenticationService.
 */
package org.prinevik.directory.mfa;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.apps.util.UserAuthenticationService;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.UserMetaData;
import org.prinevik.directory.model.service.IdpMfaUtil;

public class MfaUserManager {
    
    private static final String KEY_PREFIX = "LinkedMfa_";

    private MfaManagerImpl mfaManager;
    private final UserMetaDataDao userMetaDataDao;
    private final UserAuthenticationService userAuthenticationService;
    
    public MfaUserManager(UserMetaDataDao userMetaDataDao, UserAuthenticationService userAuthenticationService) {
        this.userMetaDataDao = userMetaDataDao;
        this.userAuthenticationService = userAuthenticationService;
    }
    
    /**
     * Stores the secret as given and returns the DAO's result.
     */
    public boolean add(String pluginClassName, String username, String secret) {
        UserMetaData userMetaData = new UserMetaData();
        userMetaData.setUsername(username);
        userMetaData.setKey(KEY_PREFIX + pluginClassName);
        userMetaData.setValue(secret);
        return userMetaDataDao.addUserMetaData(userMetaData);
    }

    public boolean delete(String pluginClassName, String username) {
        return userMetaDataDao.deleteUserMetaData(username, KEY_PREFIX + pluginClassName);
    }
    
    /**
     * Returns null when the user has no row for this plugin.
     */
    public String getUserSecret(String pluginClassName, String username) {
        UserMetaData metaData = userMetaDataDao.getUserMetaData(username, KEY_PREFIX + pluginClassName);
        return metaData == null ? null : metaData.getValue();
    }
    
    /**
     * The list is already limited to installed, configured plugins. getMfaPlugin adds a check that
     * the name resolves to an MfaPlugin, and the first one that does returns true.
     */
    public boolean isMfaRequired(String username) {
        // check for configured MFA, return false if none
        Collection<String> availableRegisteredMfa = getAvailableUserRegisteredMfaList(username);
        if (availableRegisteredMfa.isEmpty()) {
            return false;
        }
        for (String pluginClassName : availableRegisteredMfa) {
            try {
                mfaManager.getMfaPluginRepository().getMfaPlugin(pluginClassName);
                // termination condition, return immediately (lazy evaluation)
                return true;
            } catch (ClassNotFoundException e) {
                // plugin not installed
            }
        }
        // nothing matched
        return false;
    }
    
    public Collection<String> getRegisteredMfaList(String username) {
        Collection<UserMetaData> list = userMetaDataDao.getUserMetaDatasByUsernameKeyPrefix(username, KEY_PREFIX);
        // Removes the first "LinkedMfa_" to recover the class name, e.g. "LinkedMfa_a.b.Totp"
        // becomes "a.b.Totp". replaceFirst takes a regex, and this prefix has no special
        // characters, so it matches literally.
        return list.stream()
                .map(userMetaData -> userMetaData.getKey().replaceFirst(KEY_PREFIX, ""))
                .collect(Collectors.toList());
    }
    
    /**
     * Keeps installed plugin names that are also configured and registered by the user, in
     * installed-list order. For example, installed [A, B, C], configured {B, C} and user [C, D]
     * give [C]. Unlike getConfigurablePlugins, a corrupt configured list is logged and rethrown
     * rather than treated as empty.
     */
    public Collection<String> getAvailableUserRegisteredMfaList(String username) {
        Collection<String> userRegisteredMfa = getRegisteredMfaList(username);
        Set<String> configuredMfa = null;
        Collection<String> installedMfa;
        try {
            configuredMfa = mfaManager.getMfaPluginRepository().getConfiguredMfa();
            installedMfa = mfaManager.getMfaPluginRepository().getMfaList().stream()
                    .map(IdpMfaUtil::getClassName)
                    .collect(Collectors.toList());
        } catch (JsonProcessingException e) {
            // Log
            LogUtil.error(getClass().getName(), e, "Fatal: Potential data corruption in MFA database");
            throw new RuntimeException(e);
        }
        // retainAll narrows installedMfa in place; the two calls together give the three-way
        // intersection.
        installedMfa.retainAll(configuredMfa);
        installedMfa.retainAll(userRegisteredMfa);
        return installedMfa;
    }

    public boolean loginUser(User user) {
        return userAuthenticationService.loginUser(user);
    }

    public boolean loginUser(String username) {
        return userAuthenticationService.loginUser(username);
    }
    
    void setMfaManager(MfaManagerImpl mfaManager) {
        this.mfaManager = mfaManager;
    }

}
