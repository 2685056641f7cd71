/*
 * Userview menu that edits the signed-in user's own directory record. getRenderPage looks the user
 * up and applies a valid submission through UserDao. It then fills the model with the user, a
 * fresh nonce and the identity provider and MFA footers. When no user is found, the template gets
 * only the element. Labels, description, property options and template messages all come from the
 * bundle at MESSAGE_PATH.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.IdentityProviderManager;
import org.prinevik.directory.model.service.IdpMfaUtil;
import org.prinevik.directory.model.service.MfaManager;
import org.prinevik.directory.model.service.UserSecurity;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Userview menu where the signed-in user edits their own profile: name, email, time zone, locale
 * and password. Below the form come the identity provider and MFA sections of the profile, which
 * are empty unless those are configured.
 */
public class UserProfileMenu extends UserviewMenu {
    private static final String MESSAGE_PATH = "message/userview/userProfileMenu";

    @Override
    public String getName() {
        return "User Profile Menu";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.UserProfileMenu.pluginLabel", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.UserProfileMenu.pluginDesc", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/userProfileMenu.json", null, true, MESSAGE_PATH);
    }

    @Override
    public String getCategory() {
        return "Enterprise";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-user-edit\"></i>";
    }

    @Override
    public boolean isHomePageSupported() {
        return true;
    }

    @Override
    public String getDecoratedMenu() {
        return null;
    }

    /**
     * Shows the current user's profile form. A submitted form (request parameter "submit"), posted
     * with the nonce the form carries for this user, is saved when its email is valid and its
     * password, if given, matches the confirmation; the
     * password is stored encrypted as the user security (else the directory's MD5) does.
     */
    @Override
    public String getRenderPage() {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("element", this);

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        // When the current username has no directory user, all profile handling is skipped.
        User user = userDao.getUser(workflowUserManager.getCurrentUsername());

        if (user != null) {
            // Binding the nonce to this menu and this username means a nonce made for one user's
            // form does not verify for another user.
            String[] nonceAttributes = new String[]{"UserProfileMenu", user.getUsername()};
            HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
            // A save needs all four: a non-empty submit parameter, a request, the POST method and
            // a verified nonce. Otherwise the form is just shown with the stored values.
            if (!getRequestParameterString("submit").isEmpty() && request != null && "post".equalsIgnoreCase(request.getMethod())
                    && SecurityUtil.verifyNonce(getRequestParameterString("_nonce"), nonceAttributes)) {
                String email = getRequestParameterString("email");
                String password = getRequestParameterString("password");

                // An empty email is accepted and saved as empty; only a non-empty one must be
                // valid.
                if (!email.isEmpty() && !StringUtil.validateEmail(email, false)) {
                    model.put("error", "invalidEmail");
                } else if (!password.isEmpty() && !password.equals(getRequestParameterString("confirmPassword"))) {
                    model.put("error", "passwordMismatch");
                } else {
                    // Each profile field is replaced by its submitted parameter, so a field left
                    // out of the form is saved as whatever getRequestParameterString returns for
                    // it.
                    user.setFirstName(getRequestParameterString("firstName"));
                    user.setLastName(getRequestParameterString("lastName"));
                    user.setEmail(email);
                    user.setTimeZone(getRequestParameterString("timeZone"));
                    user.setLocale(getRequestParameterString("locale"));

                    UserSecurity us = DirectoryUtil.getUserSecurity();
                    if (!password.isEmpty()) {
                        // The new password is set on the same user object that updateUser saves,
                        // so profile changes and the password are written in one update.
                        user.setPassword(us != null ? us.encryptPassword(user.getUsername(), password) : StringUtil.md5Base16(password));
                    }
                    userDao.updateUser(user);
                    // Post-processing runs after updateUser, and only when a user security is
                    // present.
                    if (us != null) {
                        us.updateUserPostProcessing(user);
                    }
                    // saved is set only on this path, so the template never receives saved and
                    // error together.
                    model.put("saved", true);
                }
            }
            model.put("user", user);
            // A new nonce is made on every render, after a save too, so the form can be submitted
            // again.
            model.put("nonce", SecurityUtil.generateNonce(nonceAttributes, 1));

            IdentityProviderManager idpManager = IdpMfaUtil.getIdentityProviderManager();
            MfaManager mfaManager = IdpMfaUtil.getMfaManager();
            // Without an identity provider manager or MFA manager, its footer is an empty string.
            model.put("idpFooter", idpManager != null ? idpManager.getProfileFooterHtml(user) : "");
            model.put("mfaFooter", mfaManager != null ? mfaManager.getProfileFooterHtml(user) : "");
        }

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), "/templates/userProfileMenu.ftl", MESSAGE_PATH);
    }
}
