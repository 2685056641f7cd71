// Stand-in for the platform core's directory manager interface.
package org.prinevik.directory.model.service;

import org.prinevik.directory.model.User;

public interface DirectoryManager {

    User getUserByUsername(String username);
}
