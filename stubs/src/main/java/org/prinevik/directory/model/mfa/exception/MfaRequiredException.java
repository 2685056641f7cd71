// Stand-in for the platform core: thrown to abort a login that must go on through MFA.
package org.prinevik.directory.model.mfa.exception;

public class MfaRequiredException extends RuntimeException {

    public MfaRequiredException(String message) {
        super(message);
    }
}
