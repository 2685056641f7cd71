// Stand-in for the platform core's user security plugin interface.
package org.prinevik.directory.model.service;

public interface UserSecurity {

    /** True when the user security keeps data of the named user already. */
    boolean isDataExist(String username);
}
