/*
 * Spring configuration that wires the identity-provider components. It provides a lazily fetched
 * cache and two repositories, one over user metadata and one over setup settings. It then builds a
 * user manager from directory and workflow services plus the linked-provider repository, and a
 * provider manager that combines that user manager with plugins, provider properties and nonces.
 * The beans depend on each other through method parameters, so Spring creates the repositories
 * before the managers that take them.
 */
package org.prinevik.directory.idp;

import com.fasterxml.jackson.databind.json.JsonMapper;

import javax.cache.Cache;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.util.UserAuthenticationService;
import org.prinevik.commons.util.PersistentNonceRepository;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.dao.RoleDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.dao.UserMetaDataDao;
import org.prinevik.directory.idp.repository.IdentityProviderPropertiesRepository;
import org.prinevik.directory.idp.repository.LinkedIdentityProviderRepository;
import org.prinevik.directory.model.service.DirectoryManagerProxyImpl;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class IdentityProviderBeanConfig {

    @Bean
    @Lazy
    public Cache idpCache() {
        // @Lazy defers the lookup of the named cache until the bean is first requested or
        // injected, instead of doing it at context start.
        return AppUtil.getCache("org.prinevik.cache.IDENTITY_PROVIDER");
    }

    @Bean
    public LinkedIdentityProviderRepository linkedIdentityProviderRepository(UserMetaDataDao userMetaDataDao) {
        // The repository is given the UserMetaDataDao from the context as its only dependency.
        return new LinkedIdentityProviderRepository(userMetaDataDao);
    }

    @Bean
    public IdentityProviderPropertiesRepository identityProviderPropertiesRepository(SetupManager setupManager) {
        // A new JsonMapper is created here for this repository alone, not injected as a shared
        // bean.
        return new IdentityProviderPropertiesRepository(setupManager, new JsonMapper());
    }

    @Bean
    public IdentityProviderUserManager identityProviderUserManager(WorkflowUserManager workflowUserManager,
            UserDao userDao,
            RoleDao roleDao,
            DirectoryManagerProxyImpl directoryManager,
            LinkedIdentityProviderRepository linkedIdpRepository,
            UserAuthenticationService userAuthenticationService) {

        // The directory manager is injected as the concrete DirectoryManagerProxyImpl type, so a
        // bean of that class must exist in the context.
        return new IdentityProviderUserManager(workflowUserManager, userDao, roleDao, directoryManager, linkedIdpRepository, userAuthenticationService);
    }

    @Bean
    public IdentityProviderManagerImpl identityProviderManager(IdentityProviderUserManager identityProviderUserManager,
            PluginManager pluginManager,
            IdentityProviderPropertiesRepository identityProviderPropertiesRepository,
            PersistentNonceRepository persistentNonceRepository) {

        // Depends on the identityProviderUserManager bean above, so creating this manager also
        // creates the user manager and the linked-provider repository it needs.
        return new IdentityProviderManagerImpl(identityProviderUserManager, pluginManager, identityProviderPropertiesRepository, persistentNonceRepository);
    }

}
