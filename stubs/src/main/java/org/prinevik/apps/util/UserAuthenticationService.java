// Stand-in for the platform core: signs a directory user in on the current thread without a password.
package org.prinevik.apps.util;

import java.util.Collection;
import java.util.stream.Collectors;

import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class UserAuthenticationService {

    private final ExtDirectoryManager directoryManager;

    public UserAuthenticationService(ExtDirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    /** Signs the user in with the user's directory roles; false when the user is unknown or inactive. */
    public boolean loginUser(User user) {
        if (user == null || Integer.valueOf(0).equals(user.getActive())) {
            return false;
        }
        Collection<Role> roles = directoryManager.getUserRoles(user.getUsername());
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user.getUsername(), null,
                roles == null ? java.util.List.of() : roles.stream().map(r -> new SimpleGrantedAuthority(r.getId())).collect(Collectors.toList())));
        return true;
    }

    public boolean loginUser(String username) {
        return loginUser(directoryManager.getUserByUsername(username));
    }
}
