/*
 * Takes an MFA plugin through its life in the MFA manager. A code-based plugin is registered in
 * the OSGi framework, enabled and added to the plugin repository, registered for one user, used to
 * sign in and shown in the profile footer, then unlinked and removed. A second test feeds the
 * custom list template through the manager's renderer. The context, framework and manager are
 * static and shared, and the request and security context set on the thread are cleared after all
 * tests.
 */
package org.prinevik.directory.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.PersistentNonceRepository;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.mfa.MfaPlugin;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;

public class MfaManagerImplTest {

    /** A one-code MFA: registering keeps the code the user chose, signing in asks for it again (the profile menu test lists it too). */
    public static class CodeMfa extends ExtDefaultPlugin implements MfaPlugin {
        public String getName() {
            return "Code MFA";
        }

        public String getVersion() {
            return "1";
        }

        public String getDescription() {
            return "code";
        }

        public String getDisplayName() {
            return "Code";
        }

        /**
         * Returns the submitted code as the secret the manager stores for the user; login compares
         * a later code with it, and a null secret never matches.
         */
        public String register(String username, HttpServletRequest request) {
            return request.getParameter("code");
        }

        public boolean login(String username, HttpServletRequest request, String secret) {
            return secret != null && secret.equals(request.getParameter("code"));
        }
    }

    static GenericApplicationContext context;
    static Felix felix;
    static MfaManagerImpl mfa;
    static final String CODE_MFA = CodeMfa.class.getName();

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        // The plugin is registered under its class name, which is the key that the repository and
        // manager calls use.
        felix.getBundleContext().registerService(CODE_MFA, new CodeMfa(), null);
        mfa = context.getBean("mfaManager", MfaManagerImpl.class);
        User user = new User();
        user.setId("frank");
        user.setUsername("frank");
        context.getBean("userDao", UserDao.class).addUser(user);
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
        WorkflowUtil.setHttpServletRequest(null);
        SecurityContextHolder.clearContext();
    }

    static MockHttpServletRequest code(String code) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("code", code);
        return request;
    }

    @Test
    void aUserRegistersSignsInAndUnlinksAnMfaPlugin() throws Exception {
        MfaPluginRepository plugins = mfa.getMfaPluginRepository();
        // Registering fails while MFA is not globally enabled and the plugin is not configured.
        assertFalse(mfa.register(CODE_MFA, "frank", code("4711")));
        plugins.setGlobalEnabled(true);
        assertTrue(plugins.add(CODE_MFA, "{}"));
        // A second add of the same class returns false, and the configured set keeps a single
        // entry.
        assertFalse(plugins.add(CODE_MFA, "{}"));
        assertEquals(Set.of(CODE_MFA), plugins.getConfiguredMfa());

        // MFA becomes required for the user only once a secret is registered, and a wrong code is
        // refused without an exception.
        assertFalse(mfa.isMfaRequired("frank"));
        assertTrue(mfa.register(CODE_MFA, "frank", code("4711")));
        assertTrue(mfa.isMfaRequired("frank"));
        assertFalse(mfa.login(CODE_MFA, "frank", code("0000")));
        // the right code reaches the login, which the licence refuses (no licence is installed)
        assertEquals("The licence is not valid.", assertThrows(RuntimeException.class, () -> mfa.login(CODE_MFA, "frank", code("4711"))).getMessage());
        assertNull(SecurityContextHolder.getContext().getAuthentication());

        MockHttpServletRequest page = new MockHttpServletRequest();
        page.setContextPath("/jw");
        // The landing page is built from the thread's request, so the context path /jw prefixes
        // the URL.
        WorkflowUtil.setHttpServletRequest(page);
        String landing = mfa.getMfaLoginLandingPage("frank");
        assertTrue(landing.startsWith("/jw/web/mfa?n="));
        // The n parameter is a nonce that the persistent nonce repository resolves back to the
        // username.
        assertEquals("frank", context.getBean(PersistentNonceRepository.class).verifyNonce(landing.substring(landing.indexOf("=") + 1)));
        // The footer labels the linked plugin with its display name.
        assertTrue(mfa.getProfileFooterHtml("frank").contains("Code (linked)"));

        assertTrue(mfa.unlink(CODE_MFA, "frank"));
        assertFalse(mfa.isMfaRequired("frank"));
        assertTrue(plugins.delete(CODE_MFA));
        assertEquals("", mfa.getProfileFooterHtml("frank"));
    }

    @Test
    void theCustomListTemplateRendersWithoutClassAccess() {
        mfa.getMfaPluginRepository().setMfaListCustomTemplate("<b>${name}</b>");
        // A plain variable in the template is filled from the map.
        assertEquals("<b>Ann</b>", mfa.getMfaListCustomTemplateHtml(Map.of("name", "Ann")));
        mfa.getMfaPluginRepository().setMfaListCustomTemplate("<#assign x = \"freemarker.template.utility.Execute\"?new()>${x(\"id\")}");
        // A template that instantiates a class by name yields null instead of output, and an empty
        // template yields null as well.
        assertNull(mfa.getMfaListCustomTemplateHtml(Map.of()));
        mfa.getMfaPluginRepository().setMfaListCustomTemplate("");
        assertNull(mfa.getMfaListCustomTemplateHtml(Map.of()));
    }
}
