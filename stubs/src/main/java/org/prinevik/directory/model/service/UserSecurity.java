// Stand-in for the platform core's user security plugin interface.
package org.prinevik.directory.model.service;

import org.prinevik.directory.model.User;

public interface UserSecurity {

    /** True when the user security keeps data of the named user already. */
    boolean isDataExist(String username);

    String encryptPassword(String username, String password);

    void insertUserPostProcessing(User user);

    void updateUserPostProcessing(User user);
}
