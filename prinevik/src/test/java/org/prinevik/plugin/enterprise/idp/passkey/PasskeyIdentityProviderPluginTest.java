/*
 * Tests the passkey identity provider plugin end to end inside a started Felix framework. The
 * static setup builds the host context, enables identity providers, creates one plugin instance
 * whose uuid every request uses, and adds the users pat and quinn. The helpers drive the plugin's
 * managedService with mock requests that share a session. profileNonce scrapes the page nonce,
 * register runs the attestation exchange with an emulated authenticator, and assertion builds a
 * signed sign-in answer without sending it. The first test depends on the thread's current user,
 * which is set by signIn and cleared between phases, and it clears that user again at the end.
 */
package org.prinevik.plugin.enterprise.idp.passkey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.webauthn4j.converter.util.JsonConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.data.client.challenge.Challenge;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.data.AuthenticatorAssertionResponse;
import com.webauthn4j.data.AuthenticatorAttestationResponse;
import com.webauthn4j.data.PublicKeyCredential;
import com.webauthn4j.data.PublicKeyCredentialCreationOptions;
import com.webauthn4j.data.PublicKeyCredentialRequestOptions;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.test.EmulatorUtil;
import com.webauthn4j.test.client.ClientPlatform;
import com.webauthn4j.util.Base64UrlUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.idp.IdentityProviderManagerImpl;
import org.prinevik.directory.idp.model.PluginProperties;
import org.prinevik.directory.model.User;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.converter.jackson.WebAuthnJSONModule;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextHolder;

class PasskeyIdentityProviderPluginTest {

    static GenericApplicationContext context;
    static Felix felix;
    static IdentityProviderManagerImpl idp;
    static String uuid;
    /**
     * One emulated packed authenticator is shared by every register and assertion call, so the key
     * it creates at registration is the one it later signs with; start sets its origin.
     */
    static final ClientPlatform client = EmulatorUtil.createClientPlatform(EmulatorUtil.PACKED_AUTHENTICATOR);
    /**
     * Parses the plugin's JSON responses, which carry a success flag and a result.
     */
    static final ObjectMapper json = new ObjectMapper();
    /** The browser's side: reads the options as the page's script does, challenge included. */
    static final JsonConverter browser = new ObjectConverter(new ObjectMapper().registerModule(new WebAuthnJSONModule())
            .registerModule(new SimpleModule().addAbstractTypeMapping(Challenge.class, DefaultChallenge.class)), new ObjectMapper(new CBORFactory())).getJsonConverter();

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        idp = context.getBean("identityProviderManager", IdentityProviderManagerImpl.class);
        // Enabled before the plugin is created and left on until stop turns it off.
        idp.getIdpPropertiesRepository().setGlobalEnabled(true);
        uuid = idp.createNewPluginByClassName(PasskeyIdentityProviderPlugin.class.getName()).getUuid();
        // Stores an empty JSON configuration for the instance, so the plugin runs with no settings
        // of its own.
        idp.getIdpPropertiesRepository().add(uuid, new PluginProperties(PasskeyIdentityProviderPlugin.class.getName(), "{}"));
        // pat registers and owns the passkey; quinn exists only to show that another user cannot
        // unlink it.
        for (String username : new String[] {"pat", "quinn"}) {
            User user = new User();
            user.setId(username);
            user.setUsername(username);
            context.getBean("userDao", UserDao.class).addUser(user);
        }
        // Must be set before any create or get call, because the client data that the
        // authenticator signs carries this origin.
        client.setOrigin(new Origin("http://localhost"));
    }

    @AfterAll
    static void stop() throws Exception {
        idp.getIdpPropertiesRepository().setGlobalEnabled(false);
        felix.stop();
    }

    static void signIn(String username) {
        context.getBean(WorkflowUserManager.class).setCurrentThreadUser(username);
    }

    /**
     * Builds a request to /web/idp/<uuid>/managedService that carries the given session and
     * parameters, then calls the plugin directly with it; the caller reads the status and body
     * from the returned response.
     */
    static MockHttpServletResponse call(MockHttpSession session, String method, Map<String, String> params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/web/idp/" + uuid + "/managedService");
        request.setSession(session);
        params.forEach(request::setParameter);
        MockHttpServletResponse response = new MockHttpServletResponse();
        ((PasskeyIdentityProviderPlugin) idp.getPluginByUuid(uuid)).managedService(request, response);
        return response;
    }

    /**
     * Fails the test unless the body's success flag matches the expected one, with the whole body
     * as the message, so a failed call shows what the plugin answered; returns only the result
     * node.
     */
    static JsonNode result(MockHttpServletResponse response, boolean success) throws Exception {
        JsonNode status = json.readTree(response.getContentAsString());
        assertEquals(success, status.get("success").asBoolean(), response.getContentAsString());
        return status.get("result");
    }

    /**
     * A GET with no parameters serves the management page; the pattern captures the quoted value
     * after var nonce =. The assertion fails when the page has no nonce, as for an anonymous
     * caller who gets 403.
     */
    static String profileNonce(MockHttpSession session) throws Exception {
        Matcher m = Pattern.compile("var nonce = \"([^\"]+)\"").matcher(call(session, "GET", Map.of()).getContentAsString());
        assertTrue(m.find());
        return m.group(1);
    }

    static String register(MockHttpSession session, String name) throws Exception {
        // attestRequest needs the page nonce; its result holds the creation options and a second
        // nonce that attestResponse must send back.
        JsonNode attestation = result(call(session, "GET", Map.of("a", "attestRequest", "nonce", profileNonce(session))), true);
        PublicKeyCredentialCreationOptions options = browser.readValue(attestation.get("options").toString(), PublicKeyCredentialCreationOptions.class);
        PublicKeyCredential<AuthenticatorAttestationResponse, ?> credential = client.create(options);
        // The name carries HTML markup, which the later list shows as plain Laptop key, so the
        // markup is stripped before the name is stored.
        result(call(session, "POST", Map.of("a", "attestResponse", "authenticatorName", "<b>Laptop</b> key",
                "clientDataJson", Base64UrlUtil.encodeToString(credential.getResponse().getClientDataJSON()),
                "attestationObject", Base64UrlUtil.encodeToString(credential.getResponse().getAttestationObject()),
                "nonce", attestation.get("nonce").asText())), true);
        // The raw id in base64url is the form the authenticator list reports as credentialId.
        return Base64UrlUtil.encodeToString(credential.getRawId());
    }

    /**
     * Needs no nonce and no signed-in user. The parameters are returned rather than posted, so a
     * test can send the same signed answer twice.
     */
    static Map<String, String> assertion(MockHttpSession session) throws Exception {
        JsonNode options = result(call(session, "GET", Map.of("a", "assertRequest")), true);
        PublicKeyCredentialRequestOptions request = browser.readValue(options.toString(), PublicKeyCredentialRequestOptions.class);
        PublicKeyCredential<AuthenticatorAssertionResponse, ?> credential = client.get(request);
        return Map.of("a", "assertResponse", "credentialId", Base64UrlUtil.encodeToString(credential.getRawId()),
                "clientDataJson", Base64UrlUtil.encodeToString(credential.getResponse().getClientDataJSON()),
                "authenticatorData", Base64UrlUtil.encodeToString(credential.getResponse().getAuthenticatorData()),
                "signature", Base64UrlUtil.encodeToString(credential.getResponse().getSignature()));
    }

    @Test
    void aRegisteredPasskeySignsItsUserInAndIsManagedByItsOwner() throws Exception {
        // anonymous: no management page, no registration
        context.getBean(WorkflowUserManager.class).clearCurrentThreadUser();
        // With no current user the management page itself is refused with status 403.
        assertEquals(403, call(new MockHttpSession(), "GET", Map.of()).getStatus());
        // Registration is refused as well; the nonce here is a placeholder and is never checked
        // against a page.
        result(call(new MockHttpSession(), "GET", Map.of("a", "attestRequest", "nonce", "x")), false);

        signIn("pat");
        MockHttpSession profile = new MockHttpSession();
        String credentialId = register(profile, "Laptop");

        // sign in from a new session, anonymous
        context.getBean(WorkflowUserManager.class).clearCurrentThreadUser();
        MockHttpSession login = new MockHttpSession();
        Map<String, String> signed = assertion(login);
        // A successful assertion's result is a one-time login token given as plain text.
        String token = result(call(login, "POST", signed), true).asText();
        // the challenge was used up: the same signed answer is refused
        result(call(login, "POST", signed), false);

        // the token gives pat, whose login the licence refuses (no licence is installed)
        MockHttpServletRequest callback = new MockHttpServletRequest();
        callback.setParameter("token", token);
        // A fresh plugin instance still resolves the token, so tokens are not held per instance;
        // the second call gets null because the first one consumed the token.
        assertEquals("pat", new PasskeyIdentityProviderPlugin().handleCallback(callback).getUsername());
        assertNull(new PasskeyIdentityProviderPlugin().handleCallback(callback), "a login token is used once");
        // A new assertion on the same session gets a fresh challenge and therefore a second,
        // unused token.
        callback.setParameter("token", result(call(login, "POST", assertion(login)), true).asText());
        // Going through the manager adds the licence check, which throws with this message, so the
        // login is refused.
        assertEquals("The licence is not valid.", assertThrows(RuntimeException.class, () -> idp.handleCallback(uuid, callback)).getMessage());
        // The refused login leaves no authentication in the security context.
        assertNull(SecurityContextHolder.getContext().getAuthentication());

        // management: the owner's list, another user cannot remove it, the owner unlinks it
        signIn("pat");
        // Each management call fetches a new page nonce first.
        JsonNode list = result(call(profile, "GET", Map.of("a", "getAuthenticatorsList", "nonce", profileNonce(profile))), true);
        assertEquals(1, list.size());
        assertEquals("Laptop key", list.get(0).get("name").asText());
        assertEquals(credentialId, list.get(0).get("credentialId").asText());
        MockHttpServletRequest unlink = new MockHttpServletRequest();
        unlink.setParameter("credentialId", credentialId);
        // The same unlink request fails for quinn and succeeds for pat, so a passkey can only be
        // removed by its owner.
        assertFalse(idp.unlinkUser("quinn", uuid, unlink));
        assertTrue(idp.unlinkUser("pat", uuid, unlink));
        // After unlinking, the owner's list is empty.
        assertEquals(0, result(call(profile, "GET", Map.of("a", "getAuthenticatorsList", "nonce", profileNonce(profile))), true).size());
        // An action the plugin does not know gets status 400.
        assertEquals(400, call(profile, "GET", Map.of("a", "unknown")).getStatus());
        // Leaves no current user behind for other tests on this thread.
        context.getBean(WorkflowUserManager.class).clearCurrentThreadUser();
    }

    @Test
    void theLoginButtonRunsThePasskeySignInAgainstTheCallback() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The footer builds its callback URL from the thread's request; a default mock request is
        // http on localhost port 80, which gives the URL checked below.
        WorkflowUtil.setHttpServletRequest(request);
        String footer = idp.getLoginFooterHtml();
        // The login button's markup is tied to this instance through its uuid.
        assertTrue(footer.contains("passkey_" + uuid));
        assertTrue(footer.contains("http://localhost:80/web/idp/" + uuid + "/callback"));
    }
}
