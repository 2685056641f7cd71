package org.prinevik.plugin.enterprise.idp.passkey.webauthn.provider;

import com.webauthn4j.data.client.Origin;
import com.webauthn4j.server.ServerProperty;

import jakarta.servlet.http.HttpServletRequest;

import org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository.WebAuthnChallengeRepository;

/**
 * What a response is validated against: the request's origin, its server name as relying party id,
 * and the challenge kept in the session.
 */
public class ServerPropertyProvider {

    private final WebAuthnChallengeRepository webAuthnChallengeRepository;

    public ServerPropertyProvider(WebAuthnChallengeRepository webAuthnChallengeRepository) {
        this.webAuthnChallengeRepository = webAuthnChallengeRepository;
    }

    public ServerProperty provide(HttpServletRequest request) {
        int port = request.getServerPort();
        boolean defaultPort = ("https".equals(request.getScheme()) && port == 443) || ("http".equals(request.getScheme()) && port == 80);
        Origin origin = Origin.create(request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port));
        return new ServerProperty(origin, request.getServerName(), webAuthnChallengeRepository.loadChallenge(request), null);
    }
}
