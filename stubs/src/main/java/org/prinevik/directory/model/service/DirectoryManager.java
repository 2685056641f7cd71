// Stand-in for the platform core's directory manager interface.
package org.prinevik.directory.model.service;

import org.prinevik.directory.model.User;

public interface DirectoryManager {

    User getUserByUsername(String username);

    boolean authenticate(String username, String password);

    java.util.Collection<org.prinevik.directory.model.Role> getUserRoles(String username);

    java.util.Collection<User> getUserList(String filterString, String sort, Boolean desc, Integer start, Integer rows);

    Long getTotalUsers();
}
