/*
 * Plugs passkey login into the directory's identity provider framework, handing all WebAuthn work
 * to the shared service from WebAuthnBeanProvider. The login button template and managedService
 * both give the front end the same three values: plugin UUID, class name and callback URL.
 * handleCallback turns a token request parameter into a User through the service, and onUnlink
 * asks the service to remove the user's authenticator.
 */
package org.prinevik.plugin.enterprise.idp.passkey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.idp.AbstractIdentityProviderPlugin;
import org.prinevik.directory.model.idp.CustomManagedIdentityProviderPlugin;
import org.prinevik.directory.model.idp.IdpLoginButtonTemplate;
import org.prinevik.directory.model.idp.IdpPluginUnlinkException;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.WebAuthnBeanProvider;
import org.prinevik.workflow.util.WorkflowUtil;

public class PasskeyIdentityProviderPlugin extends AbstractIdentityProviderPlugin implements CustomManagedIdentityProviderPlugin {

    @Override
    public User handleCallback(HttpServletRequest callbackRequest) {
        String token = callbackRequest.getParameter("token");
        // A missing or empty token returns null without calling the service.
        if (token != null && !token.isEmpty()) {
            return WebAuthnBeanProvider.webAuthnService().verifyLoginToken(token);
        }
        return null;
    }

    @Override
    public String getName() {
        return "PasskeyIdentityProviderPlugin";
    }

    @Override
    public String getLabel() {
        // The message key is the fully qualified class name plus a suffix, so moving or renaming
        // the class needs matching resource bundle keys; getDescription follows the same rule.
        return ResourceBundleUtil.getMessage(this.getClass().getName() + ".pluginLabel");
    }

    @Override
    public String getVersion() {
        return "9.0-SNAPSHOT";
    }

    @Override
    public String getDescription() {
        return ResourceBundleUtil.getMessage(this.getClass().getName() + ".pluginDesc");
    }

    @Override
    public String getPropertyOptions() {
        return null;
    }
    
    @Override
    public IdpLoginButtonTemplate getLoginButtonTemplate() {
        Map<String, Object> model = new HashMap<>();
        model.put("pluginUuid", this.getUuid());
        model.put("pluginClassName", this.getClass().getName());
        // This method gets no request argument, so the callback URL comes from the request bound
        // to the current thread.
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        model.put("redirectUrl", getCallbackUrl(request));
        
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        // The template path is resolved for this plugin's class name and filled from the model
        // built above.
        String template = pluginManager.getPluginFreeMarkerTemplate(model, this.getClass().getName(), "/templates/idp/plugin/passkey/passkey_idp_login_button.ftl", null);
        return new IdpLoginButtonTemplate(false, template);
    }
    
    @Override
    public boolean onUnlink(String username, HttpServletRequest request) throws IdpPluginUnlinkException {
        return WebAuthnBeanProvider.webAuthnService().removeAuthenticator(username, request);
    }
    
    @Override
    public void managedService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> model = new HashMap<>();
        model.put("pluginUuid", this.getUuid());
        model.put("pluginClassName", this.getClass().getName());
        model.put("redirectUrl", getCallbackUrl(request));
        // The service receives the raw request and response along with the model and handles the
        // request itself.
        WebAuthnBeanProvider.webAuthnService().webService(request, response, model);
    }
    
}
