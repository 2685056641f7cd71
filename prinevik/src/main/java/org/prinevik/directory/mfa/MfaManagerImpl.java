/*
 * Coordinates multi-factor authentication by checking the global switch in the plugin repository,
 * resolving a plugin by class name, and delegating secret storage and login state to the user
 * manager. Login reads the stored secret and hands it to the plugin, and marks the user logged in
 * only if the plugin accepts. Registration persists whatever secret the plugin returns. Nonces
 * from the nonce repository are tied to a username for the landing page and for each
 * profile-footer entry. Footer and custom list HTML are rendered with FreeMarker, the custom one
 * in a restricted configuration.
 */
package org.prinevik.directory.mfa;

import com.fasterxml.jackson.core.JsonProcessingException;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.ext.beans.DefaultMemberAccessPolicy;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.PersistentNonceRepository;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.directory.mfa.model.ProfileFooterMfaData;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.mfa.MfaPlugin;
import org.prinevik.directory.model.mfa.exception.MfaExecutionException;
import org.prinevik.directory.model.service.MfaManager;
import org.prinevik.plugin.directory.UserSecurityImpl;
import org.prinevik.workflow.util.WorkflowUtil;

public class MfaManagerImpl implements MfaManager {
    private final MfaPluginRepository mfaPluginRepository;
    private final MfaUserManager mfaUserManager;
    private final PersistentNonceRepository nonceRepository;

    public MfaManagerImpl(MfaPluginRepository mfaPluginRepository, MfaUserManager mfaUserManager, PersistentNonceRepository nonceRepository) {
        this.mfaPluginRepository = mfaPluginRepository;
        this.mfaUserManager = mfaUserManager;
        this.nonceRepository = nonceRepository;
    }

    public boolean login(String pluginClassName, String username, HttpServletRequest request) throws ClassNotFoundException, MfaExecutionException {
        // When MFA is globally off, this returns false before any plugin is resolved, the same
        // value as a failed check.
        if (!getMfaPluginRepository().isGlobalEnabled()) {
            return false;
        }

        // An unknown class name can raise ClassNotFoundException, which propagates to the caller.
        MfaPlugin plugin = mfaPluginRepository.getMfaPlugin(pluginClassName);
        String secret = mfaUserManager.getUserSecret(pluginClassName, username);
        boolean mfaSuccess = plugin.login(username, request, secret);

        boolean loginSuccess = false;
        // loginUser runs only after the plugin accepts, so a rejected attempt never changes the
        // user's login state.
        if (mfaSuccess) {
            loginSuccess = mfaUserManager.loginUser(username);
        }
        return loginSuccess;
    }

    public boolean register(String pluginClassName, String username, HttpServletRequest request) throws ClassNotFoundException, MfaExecutionException {
        if (!getMfaPluginRepository().isGlobalEnabled()) {
            return false;
        }

        MfaPlugin plugin = mfaPluginRepository.getMfaPlugin(pluginClassName);
        String secret = plugin.register(username, request);

        // A null secret stores nothing and makes the method return false. A non-null secret must
        // be persisted, or registration fails with an exception.
        boolean hasSecret = secret != null;
        if (hasSecret) {
            boolean addSuccess = mfaUserManager.add(pluginClassName, username, secret);
            if (!addSuccess) {
                LogUtil.warn(getClass().getName(), "Failed to add secret of user " + username + " to database");
                // The caller sees only a generic message, while the username goes to the log.
                throw new MfaExecutionException("An error occurred while registering. Please contact an administrator.");
            }
        }

        return hasSecret;
    }

    public boolean unlink(String pluginClassName, String username) {
        if (!getMfaPluginRepository().isGlobalEnabled()) {
            return false;
        }

        return mfaUserManager.delete(pluginClassName, username);
    }

    @Override
    public boolean isMfaRequired(String username) {
        if (!getMfaPluginRepository().isGlobalEnabled()) {
            return false;
        }

        return mfaUserManager.isMfaRequired(username);
    }

    @Override
    public String getMfaLoginLandingPage(String username) {
        // The global switch is not checked here. The nonce goes in query parameter n, so a context
        // path "/app" gives "/app/web/mfa?n=" followed by the nonce. The context path comes from
        // the current request obtained through WorkflowUtil.
        String nonce = nonceRepository.generateNonce(username);

        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        return  request.getContextPath() + "/web/mfa?n=" + nonce;
    }

    public String getProfileFooterHtml(User user) {
        return getProfileFooterHtml(user.getUsername());
    }

    @Override
    public String getMfaLoginMessage() {
        return ResourceBundleUtil.getMessage("mfa.login.message");
    }

    public String getProfileFooterHtml(String username) {
        try {
            // An empty string is returned when MFA is disabled, no plugin is configured, or the
            // configured list cannot be read.
            if (!getMfaPluginRepository().isGlobalEnabled() || getMfaPluginRepository().getConfiguredMfa().isEmpty()) {
                return "";
            }
        }catch (JsonProcessingException e) {
            LogUtil.error(getClass().getName(), e, "Failed to get configured plugins from database.");
            return "";
        }

        // Get registered mfa plugins of current user
        Collection<String> registeredMfa = mfaUserManager.getRegisteredMfaList(username);

        // Prepare list of data to render in profile footer
        Collection<ProfileFooterMfaData> profileFooterData = null;
        try {
            // Each configured plugin class becomes one footer entry. A class that fails to load is
            // logged, returned as null, and dropped by the nonNull filter, so one bad entry does
            // not break the footer.
            profileFooterData = getMfaPluginRepository().getConfiguredMfa().stream()
                    .map(pluginClassName -> {
                        MfaPlugin mfaPlugin;
                        try {
                            mfaPlugin = getMfaPluginRepository().getMfaPlugin(pluginClassName);
                        } catch (ClassNotFoundException e) {
                            LogUtil.warn(getClass().getName(), e.getMessage());
                            return null;
                        }

                        boolean linked = registeredMfa.contains(pluginClassName);
                        // A separate nonce is generated for every entry, so each button carries
                        // its own.
                        String nonce = nonceRepository.generateNonce(username);

                        return new ProfileFooterMfaData(mfaPlugin, linked, nonce);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (JsonProcessingException e) {
            // The configured list is read a second time here. A read failure at this point is
            // rethrown unchecked instead of producing an empty string.
            throw new RuntimeException(e);
        }

        // Render profile footer as HTML string
        Map<String, Object> model = new HashMap<>();
        model.put("mfaData", profileFooterData);
        // The template is loaded from the UserSecurityImpl plugin's resources, and it sees the
        // entries under the key mfaData.
        return getMfaPluginRepository().pluginManager.getPluginFreeMarkerTemplate(model, UserSecurityImpl.class.getName(),
                "/templates/mfa/mfaProfileFooter.ftl", null);
    }

    public MfaPluginRepository getMfaPluginRepository() {
        return mfaPluginRepository;
    }

    public MfaUserManager getMfaUserManager() {
        return mfaUserManager;
    }

    /**
     * Returns null both when no custom template is set and when rendering fails, so in either case
     * the caller gets no custom HTML.
     */
    public String getMfaListCustomTemplateHtml(Map<String, Object> model) {
        String templateString = getMfaPluginRepository().getMfaListCustomTemplate();

        if (templateString != null && !templateString.isEmpty()) {
            // The template text passes through processPluginTranslation with the console message
            // bundle before FreeMarker parses it.
            templateString = getMfaPluginRepository().pluginManager.processPluginTranslation(templateString, getClass().getName(), "message/app/console");

            Configuration configuration = createRestrictedConfiguration();
            StringTemplateLoader loader = new StringTemplateLoader();
            // The text is registered under a fixed name in an in-memory loader, and each call
            // builds a new configuration and loader.
            loader.putTemplate("mfaListTemplate", templateString);
            configuration.setTemplateLoader(loader);

            Writer out = new StringWriter();
            try {
                Template template = configuration.getTemplate("mfaListTemplate");
                template.process(model, out);
                out.flush();
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Unable to render custom MFA list template. Falling back to default template.");
                return null;
            }

            return out.toString();
        }

        return null;
    }

    /**
     * Creates a restricted Freemarker configuration with no field exposure, no class instantiation
     * and no API built-ins.
     * @return Freemarker configuration
     */
    protected Configuration createRestrictedConfiguration() {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_31);
        DefaultObjectWrapperBuilder objectWrapperBuilder = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_31);
        // With fields hidden, templates reach objects only through members the default access
        // policy allows.
        objectWrapperBuilder.setExposeFields(false);

        objectWrapperBuilder.setMemberAccessPolicy(DefaultMemberAccessPolicy.getInstance(Configuration.VERSION_2_3_31));
        configuration.setObjectWrapper(objectWrapperBuilder.build());

        // ALLOWS_NOTHING_RESOLVER makes ?new fail for every class name, and disabling API
        // built-ins turns off ?api.
        configuration.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        configuration.setAPIBuiltinEnabled(false);

        // RETHROW_HANDLER makes template errors throw instead of writing error text into the
        // output, which lets getMfaListCustomTemplateHtml detect failure and return null.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);

        return configuration;
    }
}
