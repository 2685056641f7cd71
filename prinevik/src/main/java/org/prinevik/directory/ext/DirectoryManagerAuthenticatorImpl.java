/*
 * Authenticates a login against a DirectoryManager and then enforces the license on it.
 * authenticate first works out the license state (subject match, activation by signature, expiry)
 * and then checks the password. Only a successful login that is not a license activation request
 * goes on to the user-limit check, the expiry alert for administrators and, when an MFA manager
 * requires it, an abort with MfaRequiredException after a popup script is placed in the system
 * alert. License failures surface as a RuntimeException with a localized message rather than a
 * false return.
 */
package org.prinevik.directory.ext;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.license.License;
import org.prinevik.apps.license.LicenseInfo;
import org.prinevik.apps.license.LicenseManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.TimeZoneUtil;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.mfa.exception.MfaRequiredException;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.directory.model.service.DirectoryManagerAuthenticator;
import org.prinevik.directory.model.service.IdpMfaUtil;
import org.prinevik.directory.model.service.MfaManager;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginProperty;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.ApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The plugin metadata methods return fixed values, and getPluginProperties and execute return
 * null, so the plugin exposes no configurable properties.
 */
public class DirectoryManagerAuthenticatorImpl extends ExtDefaultPlugin implements DirectoryManagerAuthenticator {

    public String getName() {
        return "DirectoryManager Enterprise Authenticator";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "DirectoryManager Enterprise Authenticator";
    }

    public PluginProperty[] getPluginProperties() {
        return null;
    }

    public Object execute(Map properties) {
        return null;
    }

    /**
     * Returns the directory's password result unless a license or MFA rule throws first.
     */
    public boolean authenticate(DirectoryManager directoryManager, String username, String password) {
        LogUtil.debug(getClass().getName(), "DirectoryManager Enterprise Authenticator authenticating: " + username);

        // check for a valid license
        License license = LicenseManager.getLicense();
        String expectedLicenseName = LicenseInfo.getInstance().getLicenseName();
        // The subject must equal the expected license name exactly; this check runs before the
        // password is checked, so a mismatch blocks every login, whatever the password.
        if (!expectedLicenseName.equals(license.getSubject())) {
            throw new RuntimeException(ResourceBundleUtil.getMessage("license.notValid"));
        }
        boolean licenseValid = false;
        // A holder of "Free" leaves licenseValid false without checking the signature, which puts
        // it on the default user limit below.
        if (!"Free".equals(license.getHolder())) {
            String signature = license.getSignature();
            licenseValid = (signature != null && LicenseManager.isSystemKeyValid(signature));
        }
        boolean licenseExpired = false;
        Date expiry = license.getExpiry();
        // A null expiry counts as never expiring, so licenseExpired stays false and the admin
        // alert block later is skipped.
        if (expiry != null) {
            Date now = new Date();
            licenseExpired = (now.after(expiry));
        }

        boolean authenticated = false;

        boolean licenseActivationRequest = false;
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        if (request != null) {
            // Only the string "true" counts; an absent or different attribute, or no current
            // request, keeps the limit and MFA checks in force.
            licenseActivationRequest = "true".equals(request.getAttribute("licenseActivationRequest"));
        }

        // check password
        authenticated = directoryManager.authenticate(username, password);
        // Activation requests skip the limit, alert and MFA steps, so an admin can still log in to
        // activate a license that would otherwise refuse them.
        if (authenticated && !licenseActivationRequest) {
            LogUtil.debug(getClass().getName(), "License: " + license);

            // check if user within the license
            boolean pass = false;
            int userLimit;
            // An expired or unactivated license falls back to
            // LicenseManager.DEFAULT_LICENSE_AMOUNT instead of the licensed amount.
            if (licenseExpired || !licenseValid) {
                userLimit = LicenseManager.DEFAULT_LICENSE_AMOUNT;
            } else {
                userLimit = license.getAmount();
            }
            // A limit of 10000 or more skips counting entirely, so no user is refused on the user
            // count.
            if (userLimit < 10000) {
                try {
                    long totalCount = directoryManager.getTotalUsers();
                    // If the directory holds no more users than the limit, everyone passes; for
                    // example, a limit of 5 with 5 users passes without any listing.
                    if (userLimit >= totalCount) {
                        pass = true;
                    } else {
                        // Otherwise only the first userLimit users, sorted ascending by username,
                        // may log in. With a limit of 5 and 8 users, the user sorted sixth is
                        // refused. The name comparison ignores case.
                        Collection<User> users = directoryManager.getUserList(null, "username", Boolean.FALSE, 0, userLimit);
                        if (users != null) {
                            for (User user : users) {
                                pass = username.equalsIgnoreCase(user.getUsername());
                                if (pass) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // After an error pass stays false, so the failure branch below throws a
                    // license message rather than returning false.
                    LogUtil.error(getClass().getName(), e, "Error retrieving users, unable to authenticate");
                    authenticated = false;
                }

                // failed
                if (!pass) {
                    authenticated = false;

                    AppUtil.getSystemAlert();
                    // Expiry takes priority over activation, which takes priority over the plain
                    // limit message; the expiry message gets the date in the app date format and
                    // the limit.
                    if (licenseExpired) {
                        throw new RuntimeException(ResourceBundleUtil.getMessage("license.expiry", new Object[]{TimeZoneUtil.convertToTimeZone(expiry, null, AppUtil.getAppDateFormat()), userLimit}));
                    } else if (!licenseValid) {
                        throw new RuntimeException(ResourceBundleUtil.getMessage("license.notActivated"));
                    } else {
                        LogUtil.warn(getClass().getName(), "Login " + username + " restricted, only " + userLimit + " users allowed in license");
                        throw new RuntimeException(ResourceBundleUtil.getMessage("license.limited", new Object[]{userLimit}));
                    }
                }
            }

            // for admins, show an alert if the license has expired or expires within a month
            if (expiry != null) {
                boolean isAdmin = false;

                // Only a user holding a role whose id is exactly ROLE_ADMIN sees the expiry alert.
                Collection<Role> roles = directoryManager.getUserRoles(username);
                if (roles != null && !roles.isEmpty()) {
                    for (Role role : roles) {
                        if ("ROLE_ADMIN".equals(role.getId())) {
                            isAdmin = true;
                            break;
                        }
                    }
                }

                if (isAdmin) {
                    Map model = new HashMap();
                    Calendar cal = Calendar.getInstance();
                    // If the license has not yet expired, adding one month to now and comparing
                    // again catches an expiry within the next month; for example, an expiry three
                    // weeks away falls before now plus one month.
                    if (cal.getTime().after(expiry)) {
                        // expired
                        model.put("message", ResourceBundleUtil.getMessage("enterprise.console.label.license.expired"));
                    } else {
                        cal.add(Calendar.MONTH, 1);
                        if (cal.getTime().after(expiry)) {
                            // expiring within a month - format the date in the user's timezone
                            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
                            // Uses the time zone from LocaleContextHolder, so the date shown
                            // follows the current user's locale context rather than the server
                            // default.
                            TimeZone timeZone = LocaleContextHolder.getTimeZone();
                            sdf.setTimeZone(timeZone);
                            model.put("message", ResourceBundleUtil.getMessage("license.expiring", new Object[]{sdf.format(expiry)}));
                        }
                    }

                    // An empty model means expiry is more than a month away, so no alert is
                    // rendered.
                    if (!model.isEmpty()) {
                        ApplicationContext ac = AppUtil.getApplicationContext();
                        PluginManager pluginManager = (PluginManager) ac.getBean("pluginManager");
                        // Renders /templates/loginInfo.ftl from this plugin's class with the
                        // message and stores the resulting HTML as the system alert.
                        String content = pluginManager.getPluginFreeMarkerTemplate(model, getClass().getName(), "/templates/loginInfo.ftl", null);
                        AppUtil.setSystemAlert(content);
                    }
                }
            }
            /*
             * If MFA is required, open the MFA page in a popup and abort the login.
             */
            MfaManager mfaManager = IdpMfaUtil.getMfaManager();
            // The URL from the landing page goes into a script that opens a popup.
            // MfaRequiredException then aborts the login, so this path never returns true.
            if (authenticated && mfaManager != null && mfaManager.isMfaRequired(username)) {
                String url;
                try {
                    url = mfaManager.getMfaLoginLandingPage(username);
                } catch (NullPointerException e) {
                    // A NullPointerException from the landing page lookup is logged, replaced by a
                    // generic alert and then rethrown, so the login still fails.
                    LogUtil.error(getClass().getName(), e, "HttpServletRequest is null, unable to get context path");
                    AppUtil.setSystemAlert("Request could not be completed, please contact a system administrator.");
                    throw e;
                }

                String msg = "<script>new PopupDialog('" + url + "', ' ').init();</script>";
                AppUtil.setSystemAlert(msg);

                throw new MfaRequiredException(mfaManager.getMfaLoginMessage());
            }
        }

        // False here means a wrong password. A true result has passed any limit check that applied
        // and needed no MFA step.
        return authenticated;
    }
    
}
