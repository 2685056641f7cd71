// Stand-in for the platform core: the plugin that decides a login against the directory.
package org.prinevik.directory.model.service;

public interface DirectoryManagerAuthenticator {

    boolean authenticate(DirectoryManager directoryManager, String username, String password);
}
