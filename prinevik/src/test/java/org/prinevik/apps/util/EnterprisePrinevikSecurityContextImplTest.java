/*
 * Tests EnterprisePrinevikSecurityContextImpl loaded with virtual hosts switched on. An anonymous
 * token is stored. A real login is refused with a licence message, and the previous token stays.
 * Null clears the token. Once SecurityContextHolder already holds a login,
 * isPluginAttemptingToReplaceSignedAuth reports both null and another token as replacements, and
 * setAuthentication(null) is ignored.
 */
package org.prinevik.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.standin.Host;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

class EnterprisePrinevikSecurityContextImplTest {

    /**
     * A password-less login token with one role. Built with authorities, it counts as
     * authenticated.
     */
    static final UsernamePasswordAuthenticationToken LOGIN =
            new UsernamePasswordAuthenticationToken("erin", null, List.of(new SimpleGrantedAuthority("ROLE_USER")));
    static final AnonymousAuthenticationToken ANONYMOUS =
            new AnonymousAuthenticationToken("key", "anonymousUser", List.of(new SimpleGrantedAuthority("ROLE_ANONYMOUS")));

    /** The context class reads the virtual host setting once, when it loads: it loads here with virtual hosts on. */
    @BeforeAll
    static void start() throws Exception {
        // The context is created before the class loads, so its static setup finds the host beans.
        Host.createContext();
        System.setProperty("wflow.virtualhost", "true");
        try {
            // Class.forName with initialize set to true runs the static initializer now, while the
            // property is set. Later uses of the class keep the value read here.
            Class.forName(EnterprisePrinevikSecurityContextImpl.class.getName(), true, EnterprisePrinevikSecurityContextImplTest.class.getClassLoader());
        } finally {
            // Clearing the property in finally keeps it from reaching other tests, even when
            // loading throws.
            System.clearProperty("wflow.virtualhost");
        }
    }

    @AfterEach
    void clear() {
        // The holder is per thread. Clearing it keeps a login set by one test out of the next.
        SecurityContextHolder.clearContext();
    }

    @Test
    void aLoginIsStoredOnlyPastTheLicenceWhichRefuses() {
        EnterprisePrinevikSecurityContextImpl context = new EnterprisePrinevikSecurityContextImpl();
        context.setAuthentication(ANONYMOUS);
        assertSame(ANONYMOUS, context.getAuthentication());

        // A refused login leaves the earlier anonymous token in place rather than clearing it.
        RuntimeException refusal = assertThrows(RuntimeException.class, () -> context.setAuthentication(LOGIN));
        assertEquals("The licence is not valid.", refusal.getMessage());
        assertSame(ANONYMOUS, context.getAuthentication());

        // Null is accepted here because the holder holds no login yet.
        context.setAuthentication(null);
        assertNull(context.getAuthentication());
    }

    @Test
    void pluginCodeMayNotClearASignedLogin() {
        // With an empty holder, neither null nor a login counts as a replacement.
        assertFalse(EnterprisePrinevikSecurityContextImpl.isPluginAttemptingToReplaceSignedAuth(null));
        assertFalse(EnterprisePrinevikSecurityContextImpl.isPluginAttemptingToReplaceSignedAuth(LOGIN));
        EnterprisePrinevikSecurityContextImpl context = new EnterprisePrinevikSecurityContextImpl();
        context.setAuthentication(ANONYMOUS);

        // With a login now in the holder, null and the anonymous token both count as replacements,
        // so clearing is ignored and the anonymous token stays.
        SecurityContextHolder.setContext(new SecurityContextImpl(LOGIN));
        assertTrue(EnterprisePrinevikSecurityContextImpl.isPluginAttemptingToReplaceSignedAuth(null));
        assertTrue(EnterprisePrinevikSecurityContextImpl.isPluginAttemptingToReplaceSignedAuth(ANONYMOUS));
        context.setAuthentication(null);
        assertSame(ANONYMOUS, context.getAuthentication());
    }
}
