/*
 * Drives the identity provider manager end to end against a provider plugin registered in a
 * running OSGi framework. Each test creates a configured instance by class name, stores its JSON
 * properties under the returned uuid, feeds callback requests, and then inspects users, links,
 * footer HTML, the security context and the session. The context, framework, manager and
 * properties repository are static and shared by all tests, so each test sets the global enabled
 * flag itself and deletes the configurations it made. A user signed in on the thread is cleared
 * after every test.
 */
package org.prinevik.directory.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.idp.exception.IdpUnlinkDefaultException;
import org.prinevik.directory.idp.model.PluginProperties;
import org.prinevik.directory.idp.repository.IdentityProviderPropertiesRepository;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.idp.IdentityProviderPlugin;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;

class IdentityProviderManagerImplTest {

    /** A provider whose callback vouches for the "sub" and "email" parameters; its policies come from its properties. */
    public static class ParamIdp extends ExtDefaultPlugin implements IdentityProviderPlugin {
        /**
         * The manager assigns this when it creates an instance, and onLogout writes it into the
         * session so the logout path can be checked.
         */
        private String uuid;

        public String getName() {
            return "Param IdP";
        }

        public String getVersion() {
            return "1";
        }

        public String getDescription() {
            return "param";
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        /**
         * A request without a sub parameter yields null, which the manager treats as a failed
         * callback (see the empty-request case); otherwise the sub becomes both id and username,
         * and the email may be null.
         */
        public User handleCallback(HttpServletRequest request) {
            if (request.getParameter("sub") == null) {
                return null;
            }
            User user = new User();
            user.setId(request.getParameter("sub"));
            user.setUsername(request.getParameter("sub"));
            user.setEmail(request.getParameter("email"));
            return user;
        }

        /**
         * Both policies read the instance's stored properties, so a configuration with
         * "autoLink":"true" turns linking on, while any other value or a missing key leaves it
         * off.
         */
        public boolean isAutomaticLinkingEnabled() {
            return "true".equals(getPropertyString("autoLink"));
        }

        public boolean isUserProvisioningEnabled() {
            return "true".equals(getPropertyString("provision"));
        }

        public boolean isProvisionedUserProfileEditable() {
            return true;
        }

        /**
         * The login and profile footers show this URL, which is how the tests see which client
         * configuration is active.
         */
        public String getAuthorizationEndpoint() {
            return "https://idp.test/auth?client=" + getPropertyString("client");
        }

        public void onLogout(HttpSession session) {
            session.setAttribute("idpLoggedOut", uuid);
        }

        /**
         * Unlinking is always allowed here, so the default-link refusal tested below comes from
         * the manager, not from the plugin.
         */
        public boolean onUnlink(String username, HttpServletRequest request) {
            return true;
        }
    }

    static GenericApplicationContext context;
    static Felix felix;
    static IdentityProviderManagerImpl idp;
    static IdentityProviderPropertiesRepository configs;
    static final String PARAM_IDP = ParamIdp.class.getName();

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        // Registering under the class name is what lets createNewPluginByClassName find the
        // plugin.
        felix.getBundleContext().registerService(PARAM_IDP, new ParamIdp(), null);
        idp = context.getBean("identityProviderManager", IdentityProviderManagerImpl.class);
        configs = idp.getIdpPropertiesRepository();
        // These two users share one email, so an email match is ambiguous for them.
        addUser("frank", "frank@example.org");
        addUser("gina", "shared@example.org");
        addUser("hugo", "shared@example.org");
    }

    static void addUser(String username, String email) {
        User user = new User();
        user.setId(username);
        user.setUsername(username);
        user.setEmail(email);
        context.getBean("userDao", UserDao.class).addUser(user);
    }

    static User user(String username) {
        return context.getBean("userDao", UserDao.class).getUser(username);
    }

    @AfterEach
    void signOut() {
        context.getBean(WorkflowUserManager.class).clearCurrentThreadUser();
        SecurityContextHolder.clearContext();
    }

    @AfterAll
    static void stop() throws Exception {
        configs.setGlobalEnabled(false);
        felix.stop();
    }

    /**
     * Creates a plugin instance, stores its JSON properties under its uuid and returns that uuid;
     * add must report true because the uuid is new.
     */
    static String configure(String properties) throws Exception {
        String uuid = idp.createNewPluginByClassName(PARAM_IDP).getUuid();
        assertTrue(configs.add(uuid, new PluginProperties(PARAM_IDP, properties)));
        return uuid;
    }

    static MockHttpServletRequest callback(String sub, String email) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("sub", sub);
        request.setParameter("email", email);
        return request;
    }

    @Test
    void aProviderLogsInByEmailProvisionsLinksUnlinksAndLogsOut() throws Exception {
        // With providers globally disabled, a callback is refused and the login footer is empty,
        // even for a fully configured instance.
        configs.setGlobalEnabled(false);
        String uuid = configure("{\"autoLink\":\"true\",\"provision\":\"true\",\"client\":\"c1\"}");
        assertFalse(idp.handleCallback(uuid, callback("f.ext", "frank@example.org")));
        assertEquals("", idp.getLoginFooterHtml());
        configs.setGlobalEnabled(true);
        assertTrue(idp.getLoginFooterHtml().contains("https://idp.test/auth?client=c1"));

        // auto-link by email, then the login stops at the licence, which refuses (no licence is installed)
        MockHttpServletRequest login = callback("f.ext", "frank@example.org");
        // The email match links the external subject before the licence refusal, which is why the
        // profile footer below offers an unlink link while no authentication and no session marker
        // were set.
        assertEquals("The licence is not valid.", assertThrows(RuntimeException.class, () -> idp.handleCallback(uuid, login)).getMessage());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        assertNull(login.getSession().getAttribute("LOGGED_IN_IDP"));
        assertTrue(idp.getProfileFooterHtml(user("frank")).contains("href=\"/web/idp/unlink/" + uuid));
        // the stored link finds frank without email: no user is provisioned for the claim
        assertThrows(RuntimeException.class, () -> idp.handleCallback(uuid, callback("f.ext", null)));
        assertNull(user("f.ext"));

        // provisioning: a new user, its default link cannot be unlinked
        assertThrows(RuntimeException.class, () -> idp.handleCallback(uuid, callback("newbie", "newbie@example.org")));
        User newbie = user("newbie");
        // Provisioning gave the new user a password even though the login itself was refused.
        assertNotNull(newbie.getPassword());
        // The link made by provisioning is the user's default one, and unlinking it throws instead
        // of returning false.
        assertThrows(IdpUnlinkDefaultException.class, () -> idp.unlinkUser("newbie", uuid, new MockHttpServletRequest()));

        // signed in: the callback links the identity to the session user
        context.getBean(WorkflowUserManager.class).setCurrentThreadUser("gina");
        // With a user signed in on the thread, a callback links a new subject to that user and
        // returns true, but a subject already linked to another user is refused.
        assertTrue(idp.handleCallback(uuid, callback("g.ext", null)));
        assertFalse(idp.handleCallback(uuid, callback("f.ext", null)));
        assertTrue(idp.unlinkUser("gina", uuid, new MockHttpServletRequest()));
        // After unlinking, the footer offers the provider's login URL again instead of an unlink
        // link.
        assertTrue(idp.getProfileFooterHtml(user("gina")).contains("https://idp.test/auth?client=c1"));

        login.getSession().setAttribute("LOGGED_IN_IDP", uuid);
        // Logout removes the session marker and passes the session to the plugin's onLogout, which
        // stores the uuid.
        idp.logout(uuid, login.getSession());
        assertNull(login.getSession().getAttribute("LOGGED_IN_IDP"));
        assertEquals(uuid, login.getSession().getAttribute("idpLoggedOut"));
        assertTrue(configs.delete(uuid));
    }

    @Test
    void aCallbackIsRefusedWhenTheEmailIsAmbiguousOrProvisioningIsOff() throws Exception {
        configs.setGlobalEnabled(true);
        String uuid = configure("{\"autoLink\":\"true\",\"provision\":\"false\"}");
        // Both users carry this email, so auto-linking picks neither of them and the callback
        // fails.
        assertFalse(idp.handleCallback(uuid, callback("shared.ext", "shared@example.org")));
        assertFalse(idp.getProfileFooterHtml(user("gina")).contains("web/idp/unlink/" + uuid));
        assertFalse(idp.getProfileFooterHtml(user("hugo")).contains("web/idp/unlink/" + uuid));
        // An unknown email with provisioning off is refused, and no user is created.
        assertFalse(idp.handleCallback(uuid, callback("nobody", "nobody@example.org")));
        assertNull(user("nobody"));
        // A request with no parameters makes the plugin return null, and an unknown uuid is
        // refused as well.
        assertFalse(idp.handleCallback(uuid, new MockHttpServletRequest()));
        assertFalse(idp.handleCallback("no-such-uuid", callback("f.ext", "frank@example.org")));
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        assertTrue(configs.delete(uuid));
    }

    @Test
    void configuredSingletonsLeaveTheChoiceAndUninstalledPluginsStayListed() throws Exception {
        configs.setGlobalEnabled(true);
        // The provider is offered for configuration only until an instance exists; after that it
        // drops out of the list.
        assertTrue(idp.getConfigurablePlugins().stream().anyMatch(p -> p instanceof ParamIdp));
        String uuid = configure("{\"client\":\"c1\"}");
        assertFalse(idp.getConfigurablePlugins().stream().anyMatch(p -> p instanceof ParamIdp));
        assertTrue(configs.update(uuid, "{\"client\":\"c2\"}"));
        assertEquals(PARAM_IDP, configs.getProperties(uuid).getClassName());
        assertTrue(idp.getLoginFooterHtml().contains("client=c2"));
        // Updating an unknown uuid throws ClassNotFoundException rather than returning false.
        assertThrows(ClassNotFoundException.class, () -> configs.update("no-such-uuid", "{}"));

        // A configuration may name a class that is not installed, and adding a second one under
        // the same key returns false.
        assertTrue(configs.add("gone", new PluginProperties("org.example.GoneIdp", "{}")));
        assertFalse(configs.add("gone", new PluginProperties(PARAM_IDP, "{}")));
        // The listing keeps the uninstalled entry and labels it with its class name plus a
        // not-installed suffix, while the installed one shows the plugin's name.
        assertTrue(idp.getJspIdpList().stream().anyMatch(i -> i.getPluginName().equals("org.example.GoneIdp (not installed)")));
        assertTrue(idp.getJspIdpList().stream().anyMatch(i -> i.getUuid().equals(uuid) && i.getPluginName().equals("Param IdP")));
        // Only the installed instance counts as a configured plugin; this holds only if the other
        // tests deleted their configurations.
        assertEquals(1, idp.getConfiguredIdentityProviderPlugins().size());
        assertTrue(configs.delete("gone"));
        assertFalse(configs.delete("gone"));
        assertTrue(configs.delete(uuid));
        // With no configuration left, the profile footer is empty.
        assertEquals("", idp.getProfileFooterHtml(user("frank")));
    }
}
