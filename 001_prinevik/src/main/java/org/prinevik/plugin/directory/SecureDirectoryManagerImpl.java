package org.prinevik.plugin.directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Role;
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

    /** Signs in against the first directory, in number order, that holds the username. */
    public boolean authenticate(String username, String password) {
        for (ExtDirectoryManager edm : edms) {
            if (edm.getUserByUsername(username) != null) {
                return edm instanceof DirectoryManager && ((DirectoryManager) edm).authenticate(username, password);
            }
        }
        return false;
    }

    public Collection<Role> getUserRoles(String username) {
        for (ExtDirectoryManager edm : edms) {
            if (edm.getUserByUsername(username) != null) {
                return edm.getUserRoles(username);
            }
        }
        return null;
    }

    /** The users of all the directories, in number order, then paged. */
    public Collection<User> getUserList(String filterString, String sort, Boolean desc, Integer start, Integer rows) {
        List<User> users = new ArrayList<User>();
        for (ExtDirectoryManager edm : edms) {
            users.addAll(edm.getUserList(filterString, sort, desc, null, null));
        }
        int from = Math.min(start != null ? start : 0, users.size());
        return users.subList(from, rows != null && rows > 0 ? Math.min(from + rows, users.size()) : users.size());
    }

    public Long getTotalUsers() {
        long total = 0;
        for (ExtDirectoryManager edm : edms) {
            total += edm.getTotalUsers();
        }
        return total;
    }
}
