package org.prinevik.plugin.enterprise.idp.passkey.webauthn.repository;

import com.webauthn4j.data.client.challenge.Challenge;
import com.webauthn4j.data.client.challenge.DefaultChallenge;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Keeps the one pending challenge of a browser session, from the options request to the response
 * that must sign it.
 */
public class WebAuthnChallengeRepository {

    private static final String SESSION_ATTRIBUTE = WebAuthnChallengeRepository.class.getName() + ".CHALLENGE";

    public Challenge generateNewChallenge(HttpServletRequest request) {
        Challenge challenge = new DefaultChallenge();
        request.getSession().setAttribute(SESSION_ATTRIBUTE, challenge);
        return challenge;
    }

    /**
     * The pending challenge, or null when none was given or it was used up.
     */
    public Challenge loadChallenge(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return (session != null) ? (Challenge) session.getAttribute(SESSION_ATTRIBUTE) : null;
    }

    public void invalidateChallenge(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(SESSION_ATTRIBUTE);
        }
    }
}
