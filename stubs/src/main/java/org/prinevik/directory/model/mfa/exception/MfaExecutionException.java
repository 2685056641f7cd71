// Stand-in for the platform core: an MFA step that could not be carried out.
package org.prinevik.directory.model.mfa.exception;

public class MfaExecutionException extends Exception {

    public MfaExecutionException(String message) {
        super(message);
    }
}
