package org.prinevik.plugin.directory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.plugin.ldap.DirectoryManagerLDAPImpl;

/**
 * The enterprise directory: the built-in directory (number 0) and the external directories that its
 * properties configure. Property {@code dm1}, {@code dm2}, ... holds the LDAP settings map of
 * external directory 1, 2, ... (see LDAPUtil); numbering stops at the first one not configured.
 */
public class SecureDirectoryManagerImpl implements DirectoryManager {

    private final List<ExtDirectoryManager> edms = new ArrayList<ExtDirectoryManager>();

    public SecureDirectoryManagerImpl(Map properties) {
        edms.add((ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager"));
        for (int i = 1; properties != null && properties.get("dm" + i) instanceof Map; i++) {
            edms.add(new DirectoryManagerLDAPImpl((Map) properties.get("dm" + i)));
        }
    }

    /** Directory number i: 0 is the built-in one; null when there is no such directory. */
    public ExtDirectoryManager getEdm(int i) {
        return (i >= 0 && i < edms.size()) ? edms.get(i) : null;
    }

    /** The user from the first directory, in number order, that holds the username. */
    public User getUserByUsername(String username) {
        for (ExtDirectoryManager edm : edms) {
            User user = edm.getUserByUsername(username);
            if (user != null) {
                return user;
            }
        }
        return null;
    }
}
