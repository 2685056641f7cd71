package org.prinevik.directory.idp;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.PersistentNonceRepository;
import org.prinevik.directory.idp.exception.IdpUnlinkDefaultException;
import org.prinevik.directory.idp.model.IdentityProviderLinkedUser;
import org.prinevik.directory.idp.model.IdpConfigurationListItem;
import org.prinevik.directory.idp.model.PluginProperties;
import org.prinevik.directory.idp.model.ProfileFooterIdpData;
import org.prinevik.directory.idp.repository.IdentityProviderPropertiesRepository;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.idp.CustomManagedIdentityProviderPlugin;
import org.prinevik.directory.model.idp.IdentityProviderPlugin;
import org.prinevik.directory.model.idp.IdpPluginUnlinkException;
import org.prinevik.directory.model.idp.MultiInstanceIdentityProviderPlugin;
import org.prinevik.directory.model.service.IdentityProviderManager;
import org.prinevik.directory.model.service.IdpMfaUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.directory.UserSecurityImpl;
import org.prinevik.plugin.property.service.PropertyUtil;

public class IdentityProviderManagerImpl implements IdentityProviderManager {
    private final IdentityProviderUserManager idpUserManager;
    private final PluginManager pluginManager;
    private final IdentityProviderPropertiesRepository idpPropertiesRepository;
    private final PersistentNonceRepository nonceRepository;

    public IdentityProviderManagerImpl(
        IdentityProviderUserManager identityProviderUserManager,
        PluginManager pluginManager,
        IdentityProviderPropertiesRepository identityProviderPropertiesRepository,
        PersistentNonceRepository nonceRepository
    ) {
        this.idpUserManager = identityProviderUserManager;
        this.pluginManager = pluginManager;
        this.idpPropertiesRepository = identityProviderPropertiesRepository;
        this.nonceRepository = nonceRepository;
    }

    /**
     * Identity Provider callback handler
     *
     * It calls the Identity Provider's handleCallback method
     *
     * Special scenarios:
     * * If a user is already logged in: the Identity Provider is linked to that user's account
     * * If the Identity Provider is not linked to any user: if autoLinkEnabled, then link by email. If enableUserProvisioning, then provision the user
     *
     * @param pluginUuid
     * @param callbackData
     * @return true if login success, false if login failed
     */
    public boolean handleCallback(String pluginUuid, HttpServletRequest callbackData) {
        // Validate global idp enabled
        if (!getIdpPropertiesRepository().isGlobalEnabled()) return false;

        // Get the plugin instance
        IdentityProviderPlugin plugin = null;
        // A missing configuration, an uninstalled class or unreadable stored properties all end
        // the callback as a failed login instead of propagating.
        try {
            plugin = getPluginByUuid(pluginUuid);
        } catch (ClassNotFoundException | JsonProcessingException e) {
            return false;
        }

        // handleCallback
        User claim = plugin.handleCallback(callbackData);
        LogUtil.debug(this.getClass().getName(), "claim: " + claim);

        if (claim == null) {
            return false;
        }

        // Check logged in sessions
        User currentLoggedInUser = idpUserManager.getCurrentLoggedInUser();
        // With a session already present, the callback links this IdP identity to the session user
        // instead of logging in. The session user is never replaced here.
        if (currentLoggedInUser != null) {
            // New IdP linking from profile scenario
            if (plugin instanceof CustomManagedIdentityProviderPlugin) {
                // Custom-managed plugins keep their own link state, so nothing is written to the
                // link repository here.
                return true;
            } else {
                String currentUsername = currentLoggedInUser.getUsername();
                String claimUsername = claim.getUsername();
                List<IdentityProviderLinkedUser> linkedUsers = idpUserManager.getLinkedIdentityProviders(pluginUuid, claimUsername);
                // One claim username per plugin UUID should belong to at most one Prinevik user. A
                // row that already points at the session user counts as success, and no second row
                // is inserted.
                if (linkedUsers.size() == 1 && currentUsername.equals(linkedUsers.get(0).getPrinevikPrincipal())) {
                    // Already linked to own account. Not an error.
                    return true;
                } else if (linkedUsers.size() == 1) {
                    LogUtil.warn(this.getClass().getName(), currentUsername + " failed to link IdP " + IdpMfaUtil.getClassName(plugin) + " (" + pluginUuid + ") : IdP already linked to user " + linkedUsers.get(0).getPrinevikPrincipal());
                    return false;
                } else if (linkedUsers.size() > 1) {
                    // Several rows for one plugin and claim break the one-owner rule, so linking
                    // is refused.
                    LogUtil.error(this.getClass().getName(), null, currentUsername + " failed to link IdP " + IdpMfaUtil.getClassName(plugin) + " (" + pluginUuid + ") : FATAL SECURITY ERROR - IdP is already linked to multiple users!");
                    return false;
                }

                // Reached only when no row exists for this claim yet.
                boolean linked = idpUserManager.addLinkedIdentityProvider(currentUsername, pluginUuid, claimUsername);
                if (!linked) {
                    LogUtil.warn(this.getClass().getName(), currentUsername + " failed to link IdP with plugin class " + IdpMfaUtil.getClassName(plugin) + " and plugin UUID " + pluginUuid + ": Database error");
                }
                return linked;
            }
        }

        // User is not logged in

        // User data that PrinevikUser will be logged in as
        User principal;

        // Check claim identity has been linked before
        if (plugin instanceof CustomManagedIdentityProviderPlugin) {
            // Custom-managed plugins supply the principal themselves, so the linking and
            // provisioning policies are skipped.
            principal = claim;
        } else {
            String prinevikUsername;
            try {
                // Try to authenticate with auto linking policy
                prinevikUsername = policyAutoLink(claim, plugin, pluginUuid);
            } catch (IllegalStateException e) {
                // There was exception during authentication, the exception will capture that
                return false;
            }

            // prinevikUsername may be null when no link was found or made. Provisioning then decides
            // whether the login can still succeed.
            try {
                principal = policyUserProvisioning(prinevikUsername, claim, plugin, pluginUuid);
            } catch (IllegalStateException e) {
                // There was exception during authentication, the exception will capture that
                return false;
            }
        }

        boolean loginSuccess = idpUserManager.loginUser(principal);

        if (loginSuccess) {
            // Records which IdP performed the login. logout clears this attribute.
            callbackData.getSession().setAttribute("LOGGED_IN_IDP", pluginUuid);
        }
        LogUtil.debug(this.getClass().getName(), principal.getUsername() + " IdP login with plugin class " + IdpMfaUtil.getClassName(plugin) + " and plugin UUID " + pluginUuid + ": " + loginSuccess);

        return loginSuccess;
    }

    /**
     * Checks the Identity Provider Plugin Linking Account Policy
     * @param claim
     * @param plugin
     * @param pluginUuid
     * @return The linked Prinevik username, or null if none was found, or throws IllegalStateException if there was an error with the Linking Account Policy
     */
    private String policyAutoLink(User claim, IdentityProviderPlugin plugin, String pluginUuid) throws IllegalStateException {
        List<IdentityProviderLinkedUser> linkedIdps = idpUserManager.getLinkedIdentityProviders(pluginUuid, claim.getUsername());
        LogUtil.debug(this.getClass().getName(), "linkedIdps: " + linkedIdps);
        // allMatch is true on an empty list, so this rejects only when rows for the same claim
        // name different Prinevik users. Several rows that all name the same user pass.
        if (!linkedIdps.stream().allMatch(identityProviderLinkedUser -> identityProviderLinkedUser.getPrinevikPrincipal().equals(linkedIdps.get(0).getPrinevikPrincipal()))) {
            String message = "Found more than one user with the same claim username.";
            LogUtil.warn(this.getClass().getName(), message);
            throw new IllegalStateException(message);
        }

        // An existing link wins over email matching. For example, if the rows name "jdoe", "jdoe"
        // is returned even when the email now matches another account.
        if (!linkedIdps.isEmpty()) {
            return linkedIdps.get(0).getPrinevikPrincipal();
        }

        // Returning null with linking off still lets provisioning run. The warning is logged only
        // when neither route is enabled.
        if (!plugin.isAutomaticLinkingEnabled()) {
            if (!plugin.isUserProvisioningEnabled()) {
                LogUtil.warn(this.getClass().getName(), claim.getUsername() + " login failed: Automatic linking disabled");
            }
            return null;
        }

        // If there is an email available, link by email
        if (claim.getEmail() != null && !claim.getEmail().isEmpty()) {
            Collection<User> usersWhereEmailMatch = idpUserManager.getUsersByEmail(claim.getEmail());
            // An email shared by two accounts is ambiguous, so the whole login aborts instead of
            // picking one.
            if (usersWhereEmailMatch.size() > 1) {
                String message = claim.getUsername() + " automatic linking failed: More than one user with same email";
                LogUtil.warn(this.getClass().getName(), message);
                throw new IllegalStateException(message);
            } else if (usersWhereEmailMatch.isEmpty()) {
                LogUtil.warn(this.getClass().getName(), "No users found with same email");
                return null;
            } else {
                User userWhereEmailMatch = usersWhereEmailMatch.iterator().next();
                String prinevikUsername = userWhereEmailMatch.getUsername();

                // The link is stored before login, so the next callback with this claim is
                // resolved by the lookup above and skips email matching.
                boolean addStatus = idpUserManager.addLinkedIdentityProvider(prinevikUsername, pluginUuid, claim.getUsername());

                if (addStatus) {
                    LogUtil.info(this.getClass().getName(), claim.getUsername() + "/" + prinevikUsername + " automatic linking: true");
                } else {
                    LogUtil.warn(this.getClass().getName(), claim.getUsername() + " automatic linking failed: Failed to add to database");
                    throw new IllegalStateException(claim.getUsername() + " automatic linking failed: Failed to add to database");
                }

                return prinevikUsername;
            }
        }

        // A null or empty email with auto-linking on also returns null, which leaves the outcome
        // to provisioning.
        LogUtil.warn(this.getClass().getName(), claim.getUsername() + " automatic linking failed: No email provided");
        return null;
    }

    /**
     * Handles user provisioning of a claim given an existing PrinevikUser identified.
     * @param prinevikUsername
     * @param claim
     * @param plugin
     * @param pluginUuid
     * @return The user to be logged in as.
     * @throws IllegalStateException if there was an error user provisioning
     */
    private User policyUserProvisioning(String prinevikUsername, User claim, IdentityProviderPlugin plugin, String pluginUuid) throws IllegalStateException {
        // An existing Prinevik user is returned as is. Provisioning happens only when this lookup
        // yields null.
        User principal = idpUserManager.getUserByUsername(prinevikUsername);
        LogUtil.debug(this.getClass().getName(), "prinevikUser: " + prinevikUsername);
        LogUtil.debug(this.getClass().getName(), "principal: " + principal);
        if (principal != null) {
            return principal;
        }

        if (!plugin.isUserProvisioningEnabled()) {
            String message = claim.getUsername() + " login failed: User provisioning disabled";
            LogUtil.warn(this.getClass().getName(), message);
            throw new IllegalStateException(message);
        }

        // This setting decides whether the new account gets a random stored password or none (see
        // addIdpUser).
        boolean userProfileEditable = plugin.isProvisionedUserProfileEditable();
        boolean addSuccess = idpUserManager.addIdpUser(
            claim,
            pluginUuid,
            userProfileEditable
        );

        if (!addSuccess) {
            String message = claim.getUsername() + " user provisioning failed: Unable to add/link user";
            LogUtil.warn(this.getClass().getName(), message);
            throw new IllegalStateException(message);
        }
        LogUtil.info(this.getClass().getName(), claim.getUsername() + " user provisioning: true");
        // The claim object itself becomes the principal, carrying the roles and password that
        // addIdpUser set on it.
        return claim;
    }

    public Collection<Plugin> getIdentityProviderPlugins() {
        return pluginManager.list(IdentityProviderPlugin.class);
    }

    /**
     * Returns implementations of IdentityProviderPlugin less out the singleton plugins already configured
     */
    public Collection<Plugin> getConfigurablePlugins() {
        // Get already configured plugins which are singleton and have been configured before
        Map<String, String> configuredPlugins = null;
        // On a JSON failure the configured set falls back to empty, so every installed plugin is
        // offered, singletons included.
        try {
            configuredPlugins = idpPropertiesRepository.getConfiguredPlugins();
        } catch (JsonProcessingException e) {
            LogUtil.error(this.getClass().getName(), e, "Error processing JSON from database.");
            configuredPlugins = new HashMap<>();
        }

        Map<String, String> finalConfiguredPlugins = configuredPlugins;
        return getIdentityProviderPlugins().stream()
            // Remove already configured singleton plugins. Repeatable plugins can be configured many times
            .filter(plugin -> {
                boolean isMultiInstance = plugin instanceof MultiInstanceIdentityProviderPlugin;
                if (isMultiInstance) {
                    return true;
                }
                // Singletons are matched by class name against the stored values, so one existing
                // configuration hides that plugin from the list.
                return finalConfiguredPlugins.values().stream()
                    .noneMatch(pluginClassName -> pluginClassName.equals(IdpMfaUtil.getClassName(plugin)));
            })
            .collect(Collectors.toList());
    }

    /**
     * Converts JSON data in DB to list of configurations
     * @return collection of IdpConfigurationListItem
     */
    public Collection<IdpConfigurationListItem> getJspIdpList() throws JsonProcessingException {
        return idpPropertiesRepository
            .getConfiguredPlugins()
            .entrySet()
            .stream()
            .map(entry -> {
                // Get plugin
                IdentityProviderPlugin plugin = null;

                String uuid = entry.getKey();
                // The stored value is the plugin class name. It serves as the label only when the
                // plugin cannot be loaded.
                String pluginName = entry.getValue();

                boolean multiInstance;
                boolean configurable;
                try {
                    plugin = getPluginByUuid(entry.getKey());
                    pluginName = plugin.getName();
                    multiInstance = plugin instanceof MultiInstanceIdentityProviderPlugin;
                    // Property options that are null, "", "{}", "[]" or "[{}]" count as having
                    // nothing to configure.
                    configurable = plugin.getPropertyOptions() != null && !plugin.getPropertyOptions().equals("{}") && !plugin.getPropertyOptions().equals("[]") && !plugin.getPropertyOptions().equals("[{}]") && !plugin.getPropertyOptions().isEmpty();
                } catch (ClassNotFoundException e) {
                    // A configuration whose plugin cannot be loaded stays in the list, marked as
                    // not installed, rather than disappearing.
                    LogUtil.warn(this.getClass().getName(), "Plugin " + pluginName + " not found");
                    pluginName = pluginName + " (not installed)";
                    multiInstance = false;
                    configurable = false;
                } catch (Exception e) {
                    LogUtil.error(this.getClass().getName(), e, "An unhandled exception occurred with plugin " + pluginName);
                    pluginName = pluginName + " (error)";
                    multiInstance = false;
                    configurable = false;
                }

                // Get configuration name of repeatable plugin instance
                String configName = multiInstance
                    ? ((MultiInstanceIdentityProviderPlugin) plugin).getConfigName()
                    : null;

                // configName stays null unless the plugin loaded and is multi-instance.
                return new IdpConfigurationListItem(uuid, pluginName, configName, configurable, multiInstance);
            })
            .collect(Collectors.toList());
    }

    public Collection<IdentityProviderPlugin> getConfiguredIdentityProviderPlugins() {
        Map<String, String> configuredPlugins = null;
        try {
            configuredPlugins = idpPropertiesRepository.getConfiguredPlugins();
        } catch (JsonProcessingException e) {
            LogUtil.error(this.getClass().getName(), e, "Error processing JSON from database.");
            return new ArrayList<>();
        }

        Collection<IdentityProviderPlugin> plugins = new ArrayList<>();
        // Entries with no stored properties or an uninstalled class are skipped. Unreadable stored
        // JSON aborts the whole list with an unchecked exception.
        for (String pluginUuid : configuredPlugins.keySet()) {
            IdentityProviderPlugin plugin = null;
            try {
                plugin = getPluginByUuid(pluginUuid);
            } catch (ClassNotFoundException e) {
                // Skip if plugin CLASS is not installed
                continue;
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

            plugins.add(plugin);
        }

        return plugins;
    }

    /**
     * Generates HTML of login buttons of the configured identity providers
     */
    public String getLoginFooterHtml() {
        // With IdP disabled globally the footer is empty even when plugins are configured.
        if (!idpPropertiesRepository.isGlobalEnabled()) return "";

        Collection<IdentityProviderPlugin> configuredPlugins = getConfiguredIdentityProviderPlugins();

        Map<String, Object> model = new HashMap<>();
        model.put("plugins", configuredPlugins);
        return getTemplate(model, "idpLoginFooter");
    }

    /**
     * HTML content of the identity provider section on the user profile page
     * @param user
     */
    public String getProfileFooterHtml(User user) {
        return getProfileFooterHtml(user.getUsername());
    }

    /**
     * HTML content of the identity provider section on the user profile page
     * @param username
     */
    private String getProfileFooterHtml(String username) {
        try {
            if (!idpPropertiesRepository.isGlobalEnabled()) return "";
            // With no configured plugins the profile gets no section at all, not an empty one.
            if (idpPropertiesRepository.getConfiguredPlugins().isEmpty()) return "";
        } catch (JsonProcessingException e) {
            LogUtil.error(this.getClass().getName(), e, "Failed to get configured plugins from database.");
            return "";
        }

        // Check for existing linked IDP
        Set<String> linkedIdps = idpUserManager.getLinkedIdpByUser(username);

        List<ProfileFooterIdpData> idpData = getConfiguredIdentityProviderPlugins().stream().map(plugin -> {
            ProfileFooterIdpData.ButtonState state;
            String actionUrl;
            // Custom-managed plugins always link to their managed-service page. Others show the
            // authorization endpoint when unlinked and an unlink URL when linked.
            if (plugin instanceof CustomManagedIdentityProviderPlugin) {
                state = ProfileFooterIdpData.ButtonState.managed;
                actionUrl = "/web/idp/" + plugin.getUuid() + "/managedService";
            } else if (!linkedIdps.contains(plugin.getUuid())) {
                state = ProfileFooterIdpData.ButtonState.unlinked;
                try {
                    actionUrl = plugin.getAuthorizationEndpoint();
                } catch (Exception e) {
                    LogUtil.error(this.getClass().getName(), e, "Plugin encountered an error.");
                    // A plugin that throws still gets a button, with an empty URL, so one failing
                    // plugin does not break the page.
                    actionUrl = "";
                }
            } else {
                state = ProfileFooterIdpData.ButtonState.linked;
                actionUrl = "/web/idp/unlink/" + plugin.getUuid();
            }
            // Each button gets its own nonce bound to this username, generated on every render.
            String nonce = nonceRepository.generateNonce(username);
            return new ProfileFooterIdpData(plugin, state, actionUrl, nonce);
        }).collect(Collectors.toList());

        Map<String, Object> model = new HashMap<>();
        model.put("idpData", idpData);

        return getTemplate(model, "idpProfileFooter");
    }

    /**
     * Logs out of the IdP plugin and unsets LOGGED_IN_IDP from session.
     * @param pluginUuid
     * @param session
     */
    public void logout(String pluginUuid, HttpSession session) {
        try {
            IdentityProviderPlugin plugin = getPluginByUuid(pluginUuid);

            plugin.onLogout(session);

            // Cleared only after onLogout returns. If resolving the plugin or onLogout throws, the
            // attribute stays and the error is only logged.
            session.setAttribute("LOGGED_IN_IDP", null);
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Failed to logout of IdP: " + pluginUuid);
        }
    }

    public boolean unlinkUser(String prinevikUser, String pluginUuid, HttpServletRequest request) throws ClassNotFoundException, JsonProcessingException, IdpPluginUnlinkException, IdpUnlinkDefaultException {
        IdentityProviderPlugin plugin = getPluginByUuid(pluginUuid);

        // The default IdP, set during provisioning, cannot be unlinked. The check runs before
        // onUnlink, so a refused unlink causes no plugin side effects.
        if (!idpUserManager.canUnlinkPlugin(prinevikUser, pluginUuid)) {
            throw new IdpUnlinkDefaultException();
        }

        boolean success = plugin.onUnlink(prinevikUser, request);

        // Custom-managed plugins have no repository row to remove. For the others, &&
        // short-circuits, so the row is removed only when onUnlink succeeded.
        if (!(plugin instanceof CustomManagedIdentityProviderPlugin)) {
            success = success && idpUserManager.unlinkUser(prinevikUser, pluginUuid);
        }

        return success;
    }

    public IdentityProviderPlugin getPluginByUuid(String pluginUuid) throws ClassNotFoundException, JsonProcessingException {
        PluginProperties idpProperties = idpPropertiesRepository.getProperties(pluginUuid);
        // A missing configuration is reported as ClassNotFoundException, so callers treat "not
        // configured" and "class not installed" alike.
        if (idpProperties == null) {
            throw new ClassNotFoundException("IDP plugin " + pluginUuid + " not found");
        }

        String pluginClassName = idpProperties.getClassName();
        Plugin plugin = pluginManager.getPlugin(pluginClassName);
        if (!(plugin instanceof IdentityProviderPlugin)) {
            throw new ClassNotFoundException("Plugin class " + pluginClassName + " not found");
        }
        IdentityProviderPlugin idpPlugin = (IdentityProviderPlugin) plugin;
        // The UUID and stored properties are applied on every call, so the returned plugin
        // reflects the requested configuration.
        idpPlugin.setUuid(pluginUuid);
        Map<String, Object> properties = PropertyUtil.getPropertiesValueFromJson(idpProperties.getProperties());
        idpPlugin.setProperties(properties);
        return idpPlugin;
    }

    public IdentityProviderPlugin getPluginByClassName(String pluginClassName) throws ClassNotFoundException {
        Plugin plugin = pluginManager.getPlugin(pluginClassName);
        if (plugin instanceof IdentityProviderPlugin) {
            return (IdentityProviderPlugin) plugin;
        } else {
            throw new ClassNotFoundException("Class not found or does not implement IdentityProviderPlugin");
        }
    }

    public IdentityProviderPlugin createNewPluginByClassName(String pluginClassName) throws ClassNotFoundException {
        IdentityProviderPlugin plugin = getPluginByClassName(pluginClassName);
        if (plugin != null) {
            // The random UUID identifies a new configuration. Nothing is stored here.
            UUID uuid = UUID.randomUUID();
            plugin.setUuid(uuid.toString());
        }

        return plugin;
    }

    public IdentityProviderPropertiesRepository getIdpPropertiesRepository() {
        return idpPropertiesRepository;
    }

    /**
     * Templates load from /templates/idp/<name>.ftl, resolved relative to the UserSecurityImpl
     * plugin.
     */
    private String getTemplate(Map<String, Object> model, String templateName) {
        return pluginManager.getPluginFreeMarkerTemplate(
            model,
            UserSecurityImpl.class.getName(),
            "/templates/idp/" + templateName + ".ftl",
            null
        );
    }
}
