// Stand-in for the platform core: wraps a stored login, answering for the token it holds.
package org.prinevik.apps.workflow.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class AuthenticationTokenWrapper implements Authentication {

    private final Authentication authentication;

    public AuthenticationTokenWrapper(Authentication authentication) {
        this.authentication = authentication;
    }

    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authentication.getAuthorities();
    }

    public Object getCredentials() {
        return authentication.getCredentials();
    }

    public Object getDetails() {
        return authentication.getDetails();
    }

    public Object getPrincipal() {
        return authentication.getPrincipal();
    }

    public boolean isAuthenticated() {
        return authentication.isAuthenticated();
    }

    public void setAuthenticated(boolean isAuthenticated) {
        authentication.setAuthenticated(isAuthenticated);
    }

    public String getName() {
        return authentication.getName();
    }
}
