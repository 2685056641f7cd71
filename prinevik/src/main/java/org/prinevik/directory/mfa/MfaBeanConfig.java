/*
 * Spring configuration that wires the MFA components. Spring builds the user manager and plugin
 * repository first because the manager bean takes them as parameters. The manager is then handed
 * back to each of them through setters, closing a circular reference that constructor injection
 * alone cannot express.
 */
package org.prinevik.directory.mfa;

import com.fasterxml.jackson.databind.json.JsonMapper;

import org.prinevik.apps.util.UserAuthenticationService;
import org.prinevik.commons.util.PersistentNonceRepository;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.plugin.base.PluginManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MfaBeanConfig {
    @Bean
    public MfaUserManager mfaUserManager(UserMetaDataDao userMetaDataDao, UserAuthenticationService userAuthenticationService) {
        return new MfaUserManager(userMetaDataDao, userAuthenticationService);
    }

    @Bean
    public MfaPluginRepository mfaPluginRepository(PluginManager pluginManager, SetupManager setupManager) {
        // The repository gets a freshly created JsonMapper of its own, not a shared bean.
        return new MfaPluginRepository(pluginManager, setupManager, new JsonMapper());
    }

    @Bean
    public MfaManagerImpl mfaManager(MfaPluginRepository mfaPluginRepository,
                                     MfaUserManager mfaUserManager,
                                     PersistentNonceRepository nonceRepository) {
        MfaManagerImpl mfaManager = new MfaManagerImpl(mfaPluginRepository, mfaUserManager, nonceRepository);
        // These back-references are set immediately after construction and before the bean is
        // returned, so the repository and user manager can reach the manager once the bean is in
        // use.
        mfaManager.getMfaPluginRepository().setMfaManager(mfaManager);
        mfaManager.getMfaUserManager().setMfaManager(mfaManager);
        return mfaManager;
    }
}
