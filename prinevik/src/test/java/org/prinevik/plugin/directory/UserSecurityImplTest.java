/*
 * Checks the user security that the plugin pack registers at Host start. Users are stored through
 * the directory user form binder, and the test reads back the stored password, the extra record
 * with the last password change date and the password history, then deletes them. A second test
 * shows that password encryption is deterministic and depends on the username.
 */
package org.prinevik.plugin.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.directory.model.UserPasswordHistory;
import org.prinevik.plugin.enterprise.DirectoryUserFormBinder;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class UserSecurityImplTest {

    static GenericApplicationContext context;
    static Felix felix;
    static UserSecurityImpl security;

    /** The Host as it starts: the plugin pack registers the user security. */
    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        Host.startActivator(felix.getBundleContext());
        // This needs startActivator to have run, and the cast assumes the registered user security
        // is this implementation.
        security = (UserSecurityImpl) DirectoryUtil.getUserSecurity();
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    /**
     * Writes one user row through the binder, which is set to the user type with empty properties;
     * a null password leaves the password property out of the row, and any other password is
     * passed in encrypted with SecurityUtil.
     */
    static void storeUser(String username, String password) {
        DirectoryUserFormBinder binder = (DirectoryUserFormBinder) context.getBean("pluginManager", PluginManager.class)
                .getPlugin(DirectoryUserFormBinder.class.getName());
        Map<String, Object> type = new HashMap<String, Object>();
        type.put("className", "user");
        type.put("properties", Map.of());
        binder.setProperty("type", type);
        FormRow row = new FormRow();
        row.setProperty("username", username);
        row.setProperty("firstName", "Name");
        if (password != null) {
            row.setProperty("password", SecurityUtil.encrypt(password));
        }
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        binder.store(new HiddenField(), rows, new FormData());
    }

    @Test
    void storedUsersKeepTheirPasswordHistoryAndExtras() {
        // A random suffix keeps the username free of data from other runs, which the first
        // isDataExist check needs.
        String username = "u" + UUID.randomUUID().toString().substring(0, 8);
        assertFalse(security.isDataExist(username));
        storeUser(username, "first");

        // Encrypting the same plain password for the same username reproduces the stored value, so
        // the two can be compared directly.
        String encrypted = security.encryptPassword(username, "first");
        assertEquals(encrypted, context.getBean("directoryManager", DirectoryManager.class).getUserByUsername(username).getPassword());
        assertTrue(security.isDataExist(username));
        assertNotNull(UserSecurityImpl.getUserExtraDao().getUserExtra(username).getLastPasswordChangeDate());

        // Storing without a password adds no history entry: after this store and the second
        // password there are exactly two entries.
        storeUser(username, null);
        storeUser(username, "second");
        List<UserPasswordHistory> history = List.copyOf(UserSecurityImpl.getUserPasswordHistoryDao().findUserPasswordHistory(username, null));
        assertEquals(2, history.size());
        // The newest password comes first, and the first one can still be looked up by its
        // encrypted value.
        assertEquals(security.encryptPassword(username, "second"), history.get(0).getPassword());
        assertEquals(encrypted, UserSecurityImpl.getUserPasswordHistoryDao().getUserPasswordHistory(username, encrypted).getPassword());

        // Deleting the history and the extras removes all the data that isDataExist looks for.
        assertTrue(UserSecurityImpl.getUserPasswordHistoryDao().deleteUserPasswordHistory(username));
        assertTrue(UserSecurityImpl.getUserExtraDao().deleteUserExtra(username));
        assertFalse(security.isDataExist(username));
    }

    @Test
    void theSaltIsTheUsername() {
        assertEquals(security.encryptPassword("ann", "pw"), security.encryptPassword("ann", "pw"));
        assertNotEquals(security.encryptPassword("ann", "pw"), security.encryptPassword("bob", "pw"));
    }
}
