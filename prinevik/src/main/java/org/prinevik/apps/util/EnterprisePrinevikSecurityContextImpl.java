/*
 * Wraps Spring Security's SecurityContextImpl so that every authentication stored in the context
 * first passes a plugin gate and then a license gate. setAuthentication runs
 * preparePluginAuthentication, which returns the supplied token, returns a directory-built token
 * for a tenant login under virtual hosts, or throws SecurityException; that exception is logged
 * and the context is left unchanged. Non-anonymous results are then checked against the license
 * subject, activation, expiry and licensed user count, unless a whitelisted class is among the
 * nearest stack frames, and are stored inside AuthenticationTokenWrapper and
 * LicenseAutheticationTokenWrapper. Trusted programmatic logins are named by a system property,
 * confirmed by stack inspection, and pinned by class identity across calls when virtual hosts are
 * off.
 */
package org.prinevik.apps.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.license.License;
import org.prinevik.apps.license.LicenseInfo;
import org.prinevik.apps.license.LicenseManager;
import org.prinevik.apps.workflow.security.AuthenticationTokenWrapper;
import org.prinevik.apps.workflow.security.LicenseAutheticationTokenWrapper;
import org.prinevik.apps.workflow.security.WorkflowUserDetails;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.HostPermission;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.TimeZoneUtil;
import org.prinevik.commons.util.TrustedPluginBundleLocator;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class EnterprisePrinevikSecurityContextImpl extends SecurityContextImpl {

    /**
     * Fully qualified class names; a match among the few stack frames scanned in setAuthentication
     * skips the whole license check for that call.
     */
    private static final String[] WHITELIST = new String[]{
            "org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter",
            "org.prinevik.plugin.directory.UserSecurityImpl",
            "org.prinevik.apps.workflow.controller.DirectoryJsonController",
            "org.prinevik.apps.app.service.MfaAuthenticator"
    };

    private static final List<String> WHITELIST_LIST = Arrays.asList(WHITELIST);
    /**
     * Read once at class initialization, so a later change in the host manager's setting is not
     * seen by this class.
     */
    private static final boolean VIRTUAL_HOST_ENABLED = HostManager.isVirtualHostEnabled();
    private static final String SYSTEM_PROPERTY_TRUSTED_PROGRAMMATIC_LOGIN_CLASSES = "wflow.security.trustedProgrammaticLoginClasses";
    /**
     * Built once at class initialization, so the system property must be set before this class is
     * first loaded.
     */
    private static final Set<String> TRUSTED_PROGRAMMATIC_LOGIN_CLASSES = loadTrustedProgrammaticLoginClasses();

    /**
     * Splits the property on commas, trims each entry and drops blanks; for example " a.B, ,c.D "
     * yields {a.B, c.D}. A missing or blank property yields an empty set, which makes
     * isExplicitlyTrustedProgrammaticLogin return false at once.
     */
    private static Set<String> loadTrustedProgrammaticLoginClasses() {
        String raw = System.getProperty(SYSTEM_PROPERTY_TRUSTED_PROGRAMMATIC_LOGIN_CLASSES);
        if (raw == null || raw.trim().isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> classes = new HashSet<>();
        for (String className : raw.split(",")) {
            String trimmed = className.trim();
            if (!trimmed.isEmpty()) {
                classes.add(trimmed);
            }
        }
        return Collections.unmodifiableSet(classes);
    }

    /**
     * A SecurityException from the plugin gate is swallowed after a warning and keeps the previous
     * authentication, while a license failure throws RuntimeException with a localized message
     * after clearing the context.
     */
    @Override
    public void setAuthentication(Authentication authentication) {
        Authentication prepared;
        try {
            final Authentication supplied = authentication;
            prepared = preparePluginAuthentication(authentication);
            // prepared differs from supplied only when prepareTenantLogin built a new token; that
            // swap is allowed only while this instance holds null or an anonymous token, which is
            // separate from the holder context checked inside prepareTenantLogin.
            if (prepared != supplied
                    && !isFreshAuthentication(super.getAuthentication())) {
                throw new SecurityException("Cannot replace existing authentication");
            }
        } catch (SecurityException e) {
            LogUtil.warn(getClass().getName(),
                    "Blocked attempt to replace signed session authentication from plugin code");
            return;
        }

        if (prepared != null
                && !(prepared instanceof AnonymousAuthenticationToken)) {
            boolean licenseCheck = true;

            // Counting stops once four frames fail to match; the frames for getStackTrace and this
            // method usually fill the first slots, so only the nearest callers are compared.
            int count = 0;
            for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
                String className = elem.getClassName();
                if (WHITELIST_LIST.contains(className)) {
                    licenseCheck = false;
                    break;
                } else {
                    count++;
                    if (count > 3) {
                        break;
                    }
                }
            }

            if (licenseCheck) {
                License license = LicenseManager.getLicense();
                String licenseName = LicenseInfo.getInstance().getLicenseName();
                // A subject mismatch rejects every non-whitelisted login before activation, expiry
                // or user limits are considered.
                if (!licenseName.equals(license.getSubject())) {
                    throw new RuntimeException(ResourceBundleUtil.getMessage("license.notValid"));
                }

                boolean activated = false;
                // A "Free" holder is never treated as activated, so it always falls back to
                // DEFAULT_LICENSE_AMOUNT below.
                if (!"Free".equals(license.getHolder())) {
                    String licenseSignature = license.getSignature();
                    activated = (licenseSignature != null && LicenseManager.isSystemKeyValid(licenseSignature));
                }

                boolean expired = false;
                Date expiry = license.getExpiry();
                // A null expiry means the license never expires.
                if (expiry != null) {
                    Date date = new Date();
                    expired = date.after(expiry);
                }

                boolean licenseActivationRequest = false;
                HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
                if (request != null) {
                    // Only the String "true" matches; a Boolean attribute would not, since
                    // String.equals compares types.
                    licenseActivationRequest = "true".equals(request.getAttribute("licenseActivationRequest"));
                }

                // if current request is a license activation request, skip checking for user limitations
                if (!licenseActivationRequest) {
                    // check user limitation in license
                    LogUtil.debug(getClass().getName(), "License: " + license);
                    ExtDirectoryManager directoryManager = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
                    String username = "";
                    // Any other principal type leaves username empty, which matches no directory
                    // user, so such logins pass only when the whole directory fits within the
                    // limit.
                    if (prepared.getPrincipal() instanceof String) {
                        username = (String) prepared.getPrincipal();
                    } else if (prepared.getPrincipal() instanceof WorkflowUserDetails) {
                        username = ((WorkflowUserDetails) prepared.getPrincipal()).getUsername();
                    }

                    boolean found = false;
                    // Example: an expired license with amount 500 is limited to
                    // DEFAULT_LICENSE_AMOUNT; an activated, unexpired one uses its own amount.
                    int usersAllowed = (expired || !activated) ? LicenseManager.DEFAULT_LICENSE_AMOUNT : license.getAmount();
                    // A limit of 10000 or more skips the lookup and the !found block entirely, so
                    // the login proceeds with no user-count check.
                    if (usersAllowed < 10000) {
                        try {
                            long totalUsers = directoryManager.getTotalUsers();
                            // Example: 50 allowed and 40 users admits everyone; with 60 users only
                            // a user inside the page of at most 50 returned from offset 0 is
                            // admitted.
                            if (usersAllowed >= totalUsers) {
                                found = true;
                            } else {
                                Collection<User> userList = directoryManager.getUserList(null, "username", false, 0, usersAllowed);

                                if (userList != null) {
                                    Iterator iterator = userList.iterator();
                                    while (iterator.hasNext() && !found) {
                                        User user = (User) iterator.next();
                                        // Case-insensitive, so "Admin" matches a directory entry
                                        // "admin".
                                        if (username.equalsIgnoreCase(user.getUsername())) {
                                            found = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.error(getClass().getName(), e, "Error retrieving users, unable to authenticate");
                            // found stays false, so the block below clears the context and throws
                            // rather than storing an unverified login.
                            prepared = null;
                        }

                        if (!found) {
                            // Clearing before throwing means a rejected login also removes any
                            // authentication this context held before.
                            super.setAuthentication(null);
                            AppUtil.getSystemAlert();
                            // Messages are chosen in this order, so an expired license reports
                            // expiry even when it is also not activated.
                            if (expired) {
                                throw new RuntimeException(ResourceBundleUtil.getMessage("license.expiry", new Object[]{TimeZoneUtil.convertToTimeZone(expiry, null, AppUtil.getAppDateFormat()), usersAllowed}));
                            } else if (!activated) {
                                throw new RuntimeException(ResourceBundleUtil.getMessage("license.notActivated"));
                            } else {
                                LogUtil.warn(getClass().getName(), "Login " + username + " restricted, only " + usersAllowed + " users allowed in license");
                                throw new RuntimeException(ResourceBundleUtil.getMessage("license.limited", new Object[]{usersAllowed}));
                            }
                        }
                    }
                }
            }

            // Avoids double-wrapping a token that is already an AuthenticationTokenWrapper; the
            // license wrapper is applied on every non-anonymous path regardless.
            if (!(prepared instanceof AuthenticationTokenWrapper)) {
                prepared = new AuthenticationTokenWrapper(prepared);
            }

            //put in license wrapper
            prepared = new LicenseAutheticationTokenWrapper(prepared);
        }

        // Null and anonymous tokens reach here unwrapped and skip the license check.
        super.setAuthentication(prepared);
    }

    /**
     * Returns true if the given authentication would be rejected by
     * preparePluginAuthentication.
     */
    public static boolean isPluginAttemptingToReplaceSignedAuth(Authentication authentication) {
        // Runs the full gate, including directory lookups in prepareTenantLogin, and discards any
        // token it builds.
        try {
            preparePluginAuthentication(authentication);
            return false;
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * The trusted-login check runs before the restricted-caller check, so configured trusted
     * classes bypass tenant normalization. Under virtual hosts, clearing or anonymising is refused
     * whenever the thread's holder context has any authentication, an anonymous one included,
     * since only null is tested.
     */
    static Authentication preparePluginAuthentication(Authentication authentication) {
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            if (VIRTUAL_HOST_ENABLED && SecurityContextHolder.getContext().getAuthentication() != null) {
                throw new SecurityException("Cannot clear existing authentication");
            }
            return authentication;
        }
        if (isExplicitlyTrustedProgrammaticLogin(authentication)) {
            return authentication;
        }
        // True only when a SecurityManager is installed and denies
        // HostPermission("setAuthentication").
        if (VIRTUAL_HOST_ENABLED && isRestrictedCallerOnStack()) {
            return prepareTenantLogin(authentication);
        }
        return authentication;
    }

    private static boolean isFreshAuthentication(Authentication authentication) {
        return authentication == null || authentication instanceof AnonymousAuthenticationToken;
    }

    /**
     * Rejects null, blank and whitespace-padded names such as " admin", plus the reserved
     * anonymous and system names in any letter case.
     */
    private static boolean isNonLoginIdentity(String username) {
        return username == null
                || username.trim().isEmpty()
                || !username.equals(username.trim())
                || "anonymousUser".equalsIgnoreCase(username)
                || "roleAnonymous".equalsIgnoreCase(username)
                || "roleSystem".equalsIgnoreCase(username);
    }

    /**
     * Builds the stored token from the directory, discarding the supplied credentials, details and
     * authorities. Every other exception is rethrown as SecurityException so callers handle a
     * single type.
     */
    private static Authentication prepareTenantLogin(Authentication authentication) {
        try {
            if (!isFreshAuthentication(SecurityContextHolder.getContext().getAuthentication())) {
                throw new SecurityException("Cannot replace existing authentication");
            }
            HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
            String profile = HostManager.getCurrentProfile();
            String host = HostManager.getCurrentHost();
            // Needs a request and at least one non-blank value among profile and host.
            if (request == null || ((profile == null || profile.trim().isEmpty())
                    && (host == null || host.trim().isEmpty()))) {
                throw new SecurityException("No current tenant login context");
            }

            // getSession(false) never creates a session; a session context that is not a
            // SecurityContext counts as occupied and is refused.
            Object saved = request.getSession(false) == null ? null
                    : request.getSession(false).getAttribute("SPRING_SECURITY_CONTEXT");
            if (saved != null && (!(saved instanceof SecurityContext)
                    || !isFreshAuthentication(((SecurityContext) saved).getAuthentication()))) {
                throw new SecurityException("Cannot replace authenticated session");
            }
            if (!authentication.isAuthenticated()) {
                throw new SecurityException("Login authentication is incomplete");
            }
            String username = authentication.getName();
            if (isNonLoginIdentity(username)) {
                throw new SecurityException("Non-login identity");
            }
            ExtDirectoryManager directoryManager = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
            User user = directoryManager.getUserByUsername(username);
            // active must equal Integer 1, so null or any other value rejects; the name match is
            // case-insensitive but the token keeps the directory's spelling.
            if (user == null
                    || isNonLoginIdentity(user.getUsername())
                    || !username.equalsIgnoreCase(user.getUsername())
                    || !Integer.valueOf(1).equals(user.getActive())) {
                throw new SecurityException("No active directory user");
            }
            String directoryUsername = user.getUsername();
            Collection<Role> roles = directoryManager.getUserRoles(directoryUsername);
            // A null role collection is an error, while an empty one falls through to the
            // ROLE_USER default below.
            if (roles == null) {
                throw new SecurityException("Unresolved directory roles");
            }
            Collection<GrantedAuthority> authorities =
                    new ArrayList<GrantedAuthority>();
            for (Role role : roles) {
                // Role ids become authority strings unchanged, with no prefix added.
                authorities.add(new SimpleGrantedAuthority(role.getId()));
            }
            if (authorities.isEmpty()) {
                authorities.add(new SimpleGrantedAuthority("ROLE_USER"));
            }
            // The three-argument constructor marks the token authenticated; credentials are null
            // and details hold the username string.
            UsernamePasswordAuthenticationToken normalized = new UsernamePasswordAuthenticationToken(
                    directoryUsername, null, authorities);
            normalized.setDetails(directoryUsername);
            return normalized;
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException("Tenant programmatic login denied", e);
        }
    }

    private static final StackWalker STACK_WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE);
    /**
     * This class's own call chain fills several of these twelve frames, leaving fewer for callers.
     */
    private static final int TRUSTED_PROGRAMMATIC_LOGIN_FRAME_SEARCH_DEPTH = 12;

    // Classes pinned by name on first successful trusted login; only used
    // when virtual hosts are disabled.
    private static final ConcurrentMap<String, Class<?>> PINNED_TRUSTED_CLASSES =
            new ConcurrentHashMap<>();

    /**
     * Requires a non-empty allow-list, a UsernamePasswordAuthenticationToken, and a holder context
     * currently holding an AnonymousAuthenticationToken; a null current authentication fails the
     * instanceof test and returns false.
     */
    private static boolean isExplicitlyTrustedProgrammaticLogin(Authentication authentication) {
        if (TRUSTED_PROGRAMMATIC_LOGIN_CLASSES.isEmpty()
                || !(authentication instanceof UsernamePasswordAuthenticationToken)) {
            return false;
        }
        Authentication currentAuth = SecurityContextHolder.getContext().getAuthentication();
        if (!(currentAuth instanceof AnonymousAuthenticationToken)) {
            return false;
        }
        return isPinnedTrustedClassNearTopOfStack();
    }

    /**
     * Consulted only when the application context is null or the bean lookup throws; it may itself
     * be null.
     */
    static volatile TrustedPluginBundleLocator TEST_LOCATOR_OVERRIDE;

    /**
     * Prefers the application context bean; a null context, BeansException or
     * IllegalStateException falls back to TEST_LOCATOR_OVERRIDE.
     */
    private static TrustedPluginBundleLocator getTrustedPluginBundleLocator() {
        try {
            ApplicationContext context = AppUtil.getApplicationContext();
            if (context != null) {
                return context.getBean(TrustedPluginBundleLocator.class);
            }
        } catch (BeansException e) {
            // fall through to the test override
        } catch (IllegalStateException e) {
            // fall through to the test override
        }
        return TEST_LOCATOR_OVERRIDE;
    }

    private static boolean isPinnedTrustedClassNearTopOfStack() {
        // Scan the top frames of the stack for a class named in the
        // trusted programmatic login allow-list.
        List<Class<?>> declaringClasses = STACK_WALKER.walk(frames ->
                frames.limit(TRUSTED_PROGRAMMATIC_LOGIN_FRAME_SEARCH_DEPTH)
                        .map(StackWalker.StackFrame::getDeclaringClass)
                        .collect(Collectors.toList()));
        // The locator is fetched once per call and only in virtual host mode; pinning is never
        // used in that mode.
        boolean virtualHostEnabled = VIRTUAL_HOST_ENABLED;
        TrustedPluginBundleLocator locator = virtualHostEnabled
                ? getTrustedPluginBundleLocator() : null;

        // Frames nearest the top are checked first and the first acceptable match returns true;
        // rejected matches continue to later frames.
        for (Class<?> declaringClass : declaringClasses) {
            // exact fully qualified name match only
            String name = declaringClass.getName();
            if (!TRUSTED_PROGRAMMATIC_LOGIN_CLASSES.contains(name)) {
                continue;
            }
            // Virtual host mode: the class must come from a bundle installed
            // from the shared plugin location; no locator means no trust.
            if (virtualHostEnabled) {
                if (locator != null && locator.isFromTrustedSharedLocation(declaringClass)) {
                    return true;
                }
                LogUtil.warn(EnterprisePrinevikSecurityContextImpl.class.getName(),
                        "A class named " + name + " attempted a trusted programmatic login but its owning bundle is not installed from this deployment's own shared plugin location -- rejecting a likely class-name-spoofing attempt from a tenant-uploaded bundle");
                continue;
            }
            // Otherwise pin the first matching class seen for this name and
            // reject any later class with the same name but a different
            // Class object (e.g. loaded by a different ClassLoader).
            Class<?> pinned = PINNED_TRUSTED_CLASSES.putIfAbsent(name, declaringClass);
            // putIfAbsent returns null on the first pin, which is accepted; pins never expire, so
            // a later class with the same name but a different Class object is always refused.
            if (pinned != null && pinned != declaringClass) {
                LogUtil.warn(EnterprisePrinevikSecurityContextImpl.class.getName(),
                        "A class named " + name + " attempted a trusted programmatic login but is NOT the same class object already pinned for that name -- rejecting a likely class-name-spoofing attempt from a different ClassLoader");
                continue;
            }
            return true;
        }
        return false;
    }

    /** Creates a context holding an already validated authentication, bypassing the checks in setAuthentication. */
    static EnterprisePrinevikSecurityContextImpl withValidatedAuthentication(
            Authentication authentication) {
        EnterprisePrinevikSecurityContextImpl context =
                new EnterprisePrinevikSecurityContextImpl();
        // Calls the superclass setter directly, so neither gate nor the wrappers apply to this
        // authentication.
        context.storeValidatedAuthentication(authentication);
        return context;
    }

    private void storeValidatedAuthentication(Authentication authentication) {
        super.setAuthentication(authentication);
    }

    /**
     * Returns false with no SecurityManager; otherwise true exactly when the installed manager
     * denies the setAuthentication HostPermission to the current call.
     */
    private static boolean isRestrictedCallerOnStack() {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            return false;
        }
        try {
            sm.checkPermission(new HostPermission("setAuthentication"));
            return false;
        } catch (SecurityException e) {
            return true;
        }
    }
}
