/*
 * Serves the passkey endpoints of an identity-provider plugin. One servlet entry point dispatches
 * on the "a" parameter to render a management page, issue WebAuthn registration or sign-in
 * options, verify the signed responses with webauthn4j, and list a user's stored authenticators.
 * Registration needs a logged-in user and runs in order: the page hands out a profile nonce, the
 * options request checks it and returns a second nonce, and the response must carry that nonce
 * before the new credential is saved. The sign-in handlers do not check the current user. A
 * verified assertion, like a completed registration, yields a login token from the nonce
 * repository, which verifyLoginToken later turns back into a directory user.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn;

import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.PublicKeyCredentialCreationOptions;
import com.webauthn4j.data.PublicKeyCredentialRequestOptions;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationParameters;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.attestation.AttestationObject;
import com.webauthn4j.util.Base64UrlUtil;
import com.webauthn4j.util.exception.WebAuthnException;
import com.webauthn4j.validator.exception.ValidationException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Stream;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.PersistentNonceRepository;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticator;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticatorImpl;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider.AssertionOptionsProvider;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider.AttestationOptionsProvider;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider.ServerPropertyProvider;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnChallengeRepository;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnCredentialRepository;
import org.prinevik.workflow.model.dao.WorkflowHelper;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Keeps no mutable state of its own; every field is a final collaborator set once by the
 * constructor.
 */
public class WebAuthnService {

    /**
     * Values of the "a" request parameter that webService dispatches on; an absent or empty
     * parameter renders the page instead.
     */
    public static final String ATTEST_REQUEST = "attestRequest";
    public static final String ATTEST_RESPONSE = "attestResponse";
    public static final String ASSERT_REQUEST = "assertRequest";
    public static final String ASSERT_RESPONSE = "assertResponse";
    public static final String GET_AUTHENTICATORS_LIST = "getAuthenticatorsList";
    /**
     * Upper bound on a stored authenticator name, enforced by truncation in
     * createWebAuthnAuthenticator and also passed to the page template.
     */
    public static final int MAX_AUTHENTICATOR_NAME_LENGTH = 50;

    private final WebAuthnManager webAuthnManager;
    private final WebAuthnCredentialRepository webAuthnCredentialRepository;
    private final WebAuthnChallengeRepository webAuthnChallengeRepository;
    private final AttestationOptionsProvider attestationOptionsProvider;
    private final AssertionOptionsProvider assertionOptionsProvider;
    private final ServerPropertyProvider serverPropertyProvider;
    private final ObjectConverter objectConverter;
    private final PersistentNonceRepository nonceRepository;
    private final DirectoryManager directoryManager;

    public WebAuthnService(WebAuthnManager webAuthnManager, WebAuthnCredentialRepository webAuthnCredentialRepository, WebAuthnChallengeRepository webAuthnChallengeRepository, AttestationOptionsProvider attestationOptionsProvider, AssertionOptionsProvider assertionOptionsProvider, ServerPropertyProvider serverPropertyProvider, ObjectConverter objectConverter, PersistentNonceRepository nonceRepository, DirectoryManager directoryManager) {
        this.webAuthnManager = webAuthnManager;
        this.webAuthnCredentialRepository = webAuthnCredentialRepository;
        this.webAuthnChallengeRepository = webAuthnChallengeRepository;
        this.attestationOptionsProvider = attestationOptionsProvider;
        this.assertionOptionsProvider = assertionOptionsProvider;
        this.serverPropertyProvider = serverPropertyProvider;
        this.objectConverter = objectConverter;
        this.nonceRepository = nonceRepository;
        this.directoryManager = directoryManager;
    }

    /**
     * Routes one request by its "a" parameter. Handlers return a ReturnStatus that is written back
     * as JSON. The page case and unknown actions write their own response and return early, so
     * nothing is logged or serialized for them.
     */
    public void webService(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model) throws IOException {
        String action = request.getParameter("a");
        // A missing parameter is treated like an empty one, so a request without "a" shows the
        // management page.
        if (action == null) {
            action = "";
        }
        String content = "";
        ReturnStatus returnStatus;
        switch (action) {
            case "":
                getUI(request, response, model);
                return;
            case ATTEST_REQUEST:
                returnStatus = wsAttestRequestHandler(request);
                break;
            case ATTEST_RESPONSE:
                returnStatus = wsAttestResponseHandler(request);
                // Called after the handler whatever its outcome, including the early returns for a
                // wrong method or malformed input.
                webAuthnChallengeRepository.invalidateChallenge(request);
                break;
            case ASSERT_REQUEST:
                returnStatus = wsAssertRequestHandler(request);
                break;
            case ASSERT_RESPONSE:
                returnStatus = wsAssertResponseHandler(request);
                webAuthnChallengeRepository.invalidateChallenge(request);
                break;
            case GET_AUTHENTICATORS_LIST:
                returnStatus = wsGetAuthenticators(request);
                break;
            default:
                // Unknown actions get 400 with an empty body.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
        }
        content = convertToJson(returnStatus);
        // the response may carry login tokens and nonces, so only the outcome is logged
        LogUtil.debug(getClass().getName(), "Action " + action + " success: " + returnStatus.isSuccess());
        // An empty serialization is answered with 204 No Content rather than an empty 200.
        if (!content.isEmpty()) {
            response.getWriter().write(content);
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Renders the management page for a signed-in user. Precondition: the caller has put
     * "pluginClassName" into the model, since its toString is called unguarded. The profile nonce
     * placed here is what the options request and the authenticator list later demand. Anonymous
     * users get 403 before any nonce is generated.
     */
    private void getUI(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model) throws IOException {
        String currentUser = WorkflowUtil.getCurrentUsername();
        if ("roleAnonymous".equals(currentUser)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String userProfileNonce = nonceRepository.generateNonce(currentUser);
        model.put("userProfileNonce", userProfileNonce);

        model.put("maxAuthenticatorNameLength", MAX_AUTHENTICATOR_NAME_LENGTH);
        model.put("csrfTokenName", SecurityUtil.getCsrfTokenName());
        model.put("csrfTokenValue", SecurityUtil.getCsrfTokenValue(request));

        // The plugin manager is looked up from the application context on every render rather than
        // injected.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        String template = pluginManager.getPluginFreeMarkerTemplate(model, model.get("pluginClassName").toString(), "/templates/idp/plugin/passkey/passkey_idp_managed_service.ftl", null);

        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(template);
    }

    /**
     * Returns registration options for the current user. The profile nonce from the page is only
     * checked for a non-empty stored value, not invalidated, so the page can request options more
     * than once. A fresh nonce is generated and returned with the options for the matching
     * response call.
     */
    private ReturnStatus wsAttestRequestHandler(HttpServletRequest request) {
        String currentUsername = WorkflowUtil.getCurrentUsername();
        if ("roleAnonymous".equals(currentUsername)) {
            return new ReturnStatus(false, "No logged in user.");
        }

        String userProfileNonce = request.getParameter("nonce");
        // Both the submitted nonce and its stored value go to isNullOrEmpty, so the check fails if
        // either one is null or empty.
        boolean preChecksPassed = !isNullOrEmpty(userProfileNonce, nonceRepository.getValue(userProfileNonce));
        if (!preChecksPassed) {
            LogUtil.warn(getClass().getName(), "Invalid authenticator list get request from IP " + AppUtil.getClientIp(request));
            return new ReturnStatus(false, "Invalid request. Please refresh and try again.");
        }

        LogUtil.debug(getClass().getName(), "User " + currentUsername + " requested credential creation options");

        String nonce = nonceRepository.generateNonce(currentUsername);
        PublicKeyCredentialCreationOptions credentialCreationOptions = attestationOptionsProvider.provide(request, currentUsername);

        AttestationOptions attestationOptions = new AttestationOptions(credentialCreationOptions, nonce);
        return new ReturnStatus(true, attestationOptions);
    }

    /**
     * Verifies a registration response and stores the new authenticator. The steps run in a fixed
     * order: method and session checks, parameter and nonce checks, webauthn4j validation,
     * building the authenticator, storing it, and only then invalidating the nonce. Any failure
     * before the store therefore leaves the nonce usable for a retry. Success returns a login
     * token for the registered user.
     */
    private ReturnStatus wsAttestResponseHandler(HttpServletRequest request) {

        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return new ReturnStatus(false, "wsAttestResponseHandler Received " + request.getMethod() + " request. Expected POST");
        }

        String currentUsername = WorkflowUtil.getCurrentUsername();
        if ("roleAnonymous".equals(currentUsername)) {
            return new ReturnStatus(false, "No logged in user.");
        }

        String authenticatorName = request.getParameter("authenticatorName");
        String clientDataJson = request.getParameter("clientDataJson");
        String attestationObject = request.getParameter("attestationObject");
        String clientExtensions = request.getParameter("clientExtensions");
        String nonce = request.getParameter("nonce");

        // attestationObject, clientDataJson and nonce are required; authenticatorName and
        // clientExtensions may be absent.
        boolean preChecksPassed = !isNullOrEmpty(attestationObject, clientDataJson, nonce);
        if (!preChecksPassed || isNullOrEmpty(nonceRepository.getValue(nonce))) {
            return new ReturnStatus(false, "Malformed attestation response");
        }

        // Both binary fields arrive base64url-encoded; no transports are supplied to the request.
        RegistrationRequest registrationRequest = new RegistrationRequest(Base64UrlUtil.decode(attestationObject), Base64UrlUtil.decode(clientDataJson), clientExtensions, null);
        // Server properties come from the provider for each request. Passing false for both flags
        // leaves user verification and user presence unrequired by this validation.
        RegistrationParameters registrationParameters = new RegistrationParameters(serverPropertyProvider.provide(request), null, false, false);

        RegistrationData registrationData;
        try {
            registrationData = webAuthnManager.validate(registrationRequest, registrationParameters);
        } catch (WebAuthnException e) {
            return new ReturnStatus(false, "WebAuthn attestation validation failed. " + e.getMessage());
        }

        WebAuthnAuthenticator authenticator;
        try {
            authenticator = createWebAuthnAuthenticator(registrationData, authenticatorName, currentUsername);
        } catch (NullPointerException e) {
            LogUtil.error(getClass().getName(), e, "Failed creating authenticator: registrationData.getAttestationObject() is null");
            return new ReturnStatus(false, "Error creating authenticator.");
        }

        String credentialIdBase64Url = Base64UrlUtil.encodeToString(authenticator.getAttestedCredentialData().getCredentialId());
        LogUtil.debug(getClass().getName(), "Authenticator " + credentialIdBase64Url + " created");

        try {
            webAuthnCredentialRepository.addAuthenticator(authenticator);
        } catch (IllegalArgumentException e) {
            LogUtil.error(getClass().getName(), e, "Authenticator with same credentialId already exist in database.");
            return new ReturnStatus(false, "Error saving authenticator.");
        }

        // invalidate nonce after all validations are successful
        nonceRepository.invalidateNonce(nonce);

        String userIp = AppUtil.getClientIp(request);
        String username = authenticator.getUserPrincipal();
        logEventAndAuditTrail("wsAttestResponseHandler", "WebAuthn registered for user " + username + " (" + userIp + ") with credentialId : " + credentialIdBase64Url);

        // The token is tied to the principal stored on the authenticator, which
        // createWebAuthnAuthenticator set from the current username; verifyLoginToken resolves it
        // back to a user.
        String loginToken = nonceRepository.generateNonce(username);
        return new ReturnStatus(true, loginToken);
    }

    /**
     * Issues sign-in options without checking the session or any nonce; the options come wholly
     * from the assertion options provider.
     */
    private ReturnStatus wsAssertRequestHandler(HttpServletRequest request) {

        LogUtil.debug(getClass().getName(), "Credential request options requested by " + AppUtil.getClientIp(request));
        PublicKeyCredentialRequestOptions assertionOptions = assertionOptionsProvider.provide(request);

        return new ReturnStatus(true, assertionOptions);
    }

    /**
     * Verifies a sign-in assertion against the stored credential it names. The credential ID
     * selects the authenticator, the allowed list is limited to that one ID, and webauthn4j checks
     * the signature and client data against the server properties. On success the stored counter
     * is updated and a login token for the authenticator's owner is returned.
     */
    private ReturnStatus wsAssertResponseHandler(HttpServletRequest request) {
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            String errorMessage = "wsAssertResponseHandler Received " + request.getMethod() + " request. Expected POST";
            LogUtil.debug(getClass().getName(), errorMessage);
            return new ReturnStatus(false, errorMessage);
        }

        LogUtil.debug(getClass().getName(), "Received WebAuthn assertion response: " + convertToJson(request.getParameterMap()));

        String credentialId = request.getParameter("credentialId");
        String clientDataJson = request.getParameter("clientDataJson");
        String authenticatorData = request.getParameter("authenticatorData");
        String signature = request.getParameter("signature");
        String clientExtensionsJson = request.getParameter("clientExtensionsJson");

        // clientExtensionsJson is optional; the other four are needed to rebuild the request.
        if (isNullOrEmpty(credentialId, clientDataJson, authenticatorData, signature)) {
            return new ReturnStatus(false, "Malformed assertion response");
        }

        // These use the JDK URL-safe decoder, whereas the registration path uses webauthn4j's
        // Base64UrlUtil.
        byte[] rawId = Base64.getUrlDecoder().decode(credentialId);
        byte[] rawClientData = Base64.getUrlDecoder().decode(clientDataJson);
        byte[] rawAuthenticatorData = Base64.getUrlDecoder().decode(authenticatorData);
        byte[] signatureBytes = Base64.getUrlDecoder().decode(signature);

        // The null argument is the user handle, which this request does not carry.
        AuthenticationRequest authenticationRequest = new AuthenticationRequest(rawId, null, rawAuthenticatorData, rawClientData, clientExtensionsJson, signatureBytes);

        List<byte[]> allowedCredentials = new ArrayList<>();
        WebAuthnAuthenticator authenticator;
        try {
            authenticator = webAuthnCredentialRepository.getAuthenticatorByCredentialId(rawId);
            allowedCredentials.add(authenticator.getAttestedCredentialData().getCredentialId());

            AuthenticationParameters authenticationParameters = new AuthenticationParameters(
                    serverPropertyProvider.provide(request),
                    authenticator,
                    allowedCredentials,
                    false,
                    false);

            webAuthnManager.validate(authenticationRequest, authenticationParameters);
        } catch (ValidationException | NoSuchElementException | IllegalStateException e) {
            logEventAndAuditTrail("wsAssertResponseHandler", "WebAuthn authentication failed (" + AppUtil.getClientIp(request) + ") : " + e.getMessage());
            return new ReturnStatus(false, "WebAuthn assertion validation failed.");
        }

        // Stores the counter read from the looked-up authenticator object after validation, keyed
        // by its credential ID.
        webAuthnCredentialRepository.updateCounter(authenticator.getAttestedCredentialData().getCredentialId(), authenticator.getCounter());

        String username = authenticator.getUserPrincipal();
        String loginToken = nonceRepository.generateNonce(username);
        return new ReturnStatus(true, loginToken);
    }

    /**
     * Deletes a credential only if it exists and its stored principal equals currentUsername. Both
     * rejection paths log the same warning and return false, so callers cannot tell which check
     * failed. The result of the delete itself is audited, including a false result.
     */
    public boolean removeAuthenticator(String currentUsername, HttpServletRequest request) {
        String credentialId = request.getParameter("credentialId");
        byte[] rawId = Base64.getUrlDecoder().decode(credentialId);

        String userIp = AppUtil.getClientIp(request);

        if (!webAuthnCredentialRepository.authenticatorExists(rawId)) {
            LogUtil.warn(getClass().getName(), "Invalid authenticator delete request from IP " + userIp);
            return false;
        }
        WebAuthnAuthenticator authenticator = webAuthnCredentialRepository.getAuthenticatorByCredentialId(rawId);
        if (authenticator == null || !Objects.equals(currentUsername, authenticator.getUserPrincipal())) {
            LogUtil.warn(getClass().getName(), "Invalid authenticator delete request from IP " + userIp);
            return false;
        }
        boolean deleteSuccess = webAuthnCredentialRepository.deleteAuthenticator(rawId);
        logEventAndAuditTrail("wsDeleteAuthenticatorHandler", "WebAuthn authenticator deletion for user " + currentUsername + " (" + userIp + ") with credentialId : " + credentialId + " status : " + deleteSuccess);
        return deleteSuccess;
    }

    /**
     * Lists the current user's authenticators after the same profile-nonce check as the options
     * request. Each entry gets its own freshly generated nonce, so a user with three
     * authenticators causes three nonces in one call. A user with none gets success with an empty
     * list.
     */
    private ReturnStatus wsGetAuthenticators(HttpServletRequest request) {

        String currentUsername = WorkflowUtil.getCurrentUsername();
        if ("roleAnonymous".equals(currentUsername)) {
            return new ReturnStatus(false, "No logged in user.");
        }

        String userProfileNonce = request.getParameter("nonce");
        boolean preChecksPassed = !isNullOrEmpty(userProfileNonce) && !isNullOrEmpty(nonceRepository.getValue(userProfileNonce));
        if (!preChecksPassed) {
            LogUtil.warn(getClass().getName(), "Invalid authenticator list get request from IP " + AppUtil.getClientIp(request));
            return new ReturnStatus(false, "Invalid request. Please refresh and try again.");
        }

        List<WebAuthnAuthenticator> authenticators = webAuthnCredentialRepository.getAuthenticatorsByUsername(currentUsername);
        List<AuthenticatorListItem> authenticatorListItems = new ArrayList<>();
        for (WebAuthnAuthenticator authenticator : authenticators) {
            String credentialId = Base64UrlUtil.encodeToString(authenticator.getAttestedCredentialData().getCredentialId());
            String authNonce = nonceRepository.generateNonce(currentUsername);
            authenticatorListItems.add(new AuthenticatorListItem(authenticator.getName(), credentialId, authNonce));
        }
        return new ReturnStatus(true, authenticatorListItems);
    }

    /**
     * Writes the message both to the info log and to the workflow audit trail, tagged with this
     * class and the given method name. The workflow helper is fetched from the application context
     * on each call.
     */
    private void logEventAndAuditTrail(String methodName, String message) {
        LogUtil.info(getClass().getName(), message);
        WorkflowHelper workflowHelper = (WorkflowHelper) AppUtil.getApplicationContext().getBean("workflowHelper");
        workflowHelper.addAuditTrail(this.getClass().getName(), methodName, message, null, null, null);
    }

    /**
     * Builds the stored authenticator from validated registration data. The name has HTML tags
     * stripped and is trimmed before truncation, so a 60-character name keeps its first 50
     * characters. The sign count at registration becomes the initial counter.
     */
    private WebAuthnAuthenticator createWebAuthnAuthenticator(RegistrationData registrationData, String authenticatorName, String username) throws NullPointerException {
        AttestationObject authenticatorAttestationObject = Objects.requireNonNull(registrationData.getAttestationObject());
        String sanitizedAuthenticatorName = StringUtil.stripAllHtmlTag(authenticatorName, false).trim();
        if (sanitizedAuthenticatorName.length() > MAX_AUTHENTICATOR_NAME_LENGTH) {
            sanitizedAuthenticatorName = sanitizedAuthenticatorName.substring(0, MAX_AUTHENTICATOR_NAME_LENGTH);
        }
        return new WebAuthnAuthenticatorImpl(
                sanitizedAuthenticatorName,
                username,
                authenticatorAttestationObject.getAuthenticatorData().getAttestedCredentialData(),
                registrationData.getAttestationObject().getAttestationStatement(),
                authenticatorAttestationObject.getAuthenticatorData().getSignCount(),
                registrationData.getTransports(),
                registrationData.getClientExtensions(),
                registrationData.getAttestationObject().getAuthenticatorData().getExtensions()
        );
    }

    /**
     * True when any argument is null or empty. For example, ("abc", "") gives true, while a call
     * with no arguments gives false.
     */
    private boolean isNullOrEmpty(String... values) {
        return Stream.of(values).anyMatch(o -> o == null || o.isEmpty());
    }

    /**
     * Uses the webauthn4j JSON converter to serialize objects before sending to client
     */
    private String convertToJson(Object value) {
        return objectConverter.getJsonConverter().writeValueAsString(value);
    }

    /**
     * Exchanges a login token from a successful registration or assertion for the user it names. A
     * token the repository does not resolve to a username yields null without querying the
     * directory.
     */
    public User verifyLoginToken(String token) {
        String username = nonceRepository.verifyNonce(token);
        if (username == null) {
            return null;
        }

        return directoryManager.getUserByUsername(username);
    }

    /**
     * Serialized through its getters as the attest-request result, pairing the creation options
     * with the nonce the attest response must send back.
     */
    private static class AttestationOptions {
        private final PublicKeyCredentialCreationOptions options;
        private final String nonce;

        public AttestationOptions(PublicKeyCredentialCreationOptions options, String nonce) {
            this.options = options;
            this.nonce = nonce;
        }

        public PublicKeyCredentialCreationOptions getOptions() {
            return options;
        }

        public String getNonce() {
            return nonce;
        }
    }

    /**
     * One row of the authenticator list: display name, base64url credential ID and a per-item
     * nonce.
     */
    private static class AuthenticatorListItem {
        private final String name;
        private final String credentialId;
        private final String nonce;

        public AuthenticatorListItem(String name, String credentialId, String nonce) {
            this.name = name;
            this.credentialId = credentialId;
            this.nonce = nonce;
        }

        public String getName() {
            return name;
        }

        public String getCredentialId() {
            return credentialId;
        }

        public String getNonce() {
            return nonce;
        }
    }

    /**
     * Common envelope for every handler result. On failure, result holds an error message string;
     * on success it holds the payload, and success tells the client which case applies.
     */
    private static class ReturnStatus {
        private final boolean success;
        private final Object result;

        public ReturnStatus(boolean success, Object result) {
            this.success = success;
            this.result = result;
        }

        public boolean isSuccess() {
            return success;
        }

        public Object getResult() {
            return result;
        }
    }
}
