// Stand-in for the platform core: the contract of a multi-factor authentication plugin.
package org.prinevik.directory.model.mfa;

import jakarta.servlet.http.HttpServletRequest;

import org.prinevik.directory.model.mfa.exception.MfaExecutionException;
import org.prinevik.plugin.base.Plugin;

public interface MfaPlugin extends Plugin {

    String getDisplayName();

    String getPropertyOptions();

    /** The user's secret when the registration completed, else null. */
    String register(String username, HttpServletRequest request) throws MfaExecutionException;

    boolean login(String username, HttpServletRequest request, String secret) throws MfaExecutionException;
}
