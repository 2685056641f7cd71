/*
 * Hashes passwords with the username as salt and, after a directory user is inserted or updated,
 * records password history and a per-user extras row through two DAOs. Both DAOs are built lazily
 * on first use from the setupDataSource bean and kept in static fields, so every instance of the
 * plugin shares them, and the first call also creates their tables. Inserting always writes an
 * extras row. Updating writes history and refreshes the extras date only when the password differs
 * from the newest history entry.
 */
package org.prinevik.plugin.directory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.UUID;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.UserSecurity;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.directory.dao.UserExtraDao;
import org.prinevik.plugin.directory.dao.UserExtraDaoImpl;
import org.prinevik.plugin.directory.dao.UserPasswordHistoryDao;
import org.prinevik.plugin.directory.dao.UserPasswordHistoryDaoImpl;
import org.prinevik.plugin.directory.model.UserExtra;
import org.prinevik.plugin.directory.model.UserPasswordHistory;

/**
 * The directory's user security: salted password encryption, and after a user is stored, the
 * password history and the user extras (last password change) kept in the platform database.
 */
public class UserSecurityImpl extends ExtDefaultPlugin implements UserSecurity {

    /**
     * Shared by all instances; null until the first getter call, which also runs the table
     * creation in the DAO constructor.
     */
    private static UserExtraDao userExtraDao;
    private static UserPasswordHistoryDao userPasswordHistoryDao;

    public String getName() {
        return "Enterprise User Security";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Password encryption, password history and user extras for the directory";
    }

    /**
     * Synchronized so that concurrent first calls build just one DAO; later calls return the
     * cached one.
     */
    static synchronized UserExtraDao getUserExtraDao() {
        if (userExtraDao == null) {
            userExtraDao = new UserExtraDaoImpl((DataSource) AppUtil.getApplicationContext().getBean("setupDataSource"));
        }
        return userExtraDao;
    }

    static synchronized UserPasswordHistoryDao getUserPasswordHistoryDao() {
        if (userPasswordHistoryDao == null) {
            userPasswordHistoryDao = new UserPasswordHistoryDaoImpl((DataSource) AppUtil.getApplicationContext().getBean("setupDataSource"));
        }
        return userPasswordHistoryDao;
    }

    /**
     * True when the user has an extras row or at least one history entry; the history query asks
     * for only the newest entry because any one is enough.
     */
    public boolean isDataExist(String username) {
        return getUserExtraDao().getUserExtra(username) != null
                || !getUserPasswordHistoryDao().findUserPasswordHistory(username, 1).isEmpty();
    }

    /** SHA-256 of the password salted with the username, as hex; the same input gives the same result. */
    public String encryptPassword(String username, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest input is the username, a colon and the password in UTF-8, so the same
            // password gives different hashes for different users; the result is 64 lowercase hex
            // characters.
            return HexFormat.of().formatHex(digest.digest((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Without a password the extras row is still added, but with no change date and no history
     * entry; when there is a password, the history entry is written before the extras row.
     */
    public void insertUserPostProcessing(User user) {
        UserExtra extra = new UserExtra();
        extra.setId(user.getUsername());
        extra.setRequiredPasswordChange(false);
        if (user.getPassword() != null) {
            extra.setLastPasswordChangeDate(new Date());
            addHistory(user);
        }
        getUserExtraDao().addUserExtra(extra);
    }

    /** A password that differs from the latest one in the history is recorded as a change. */
    public void updateUserPostProcessing(User user) {
        String password = user.getPassword();
        if (password == null) {
            return;
        }
        // Only the newest entry is compared, so going back to an older password still counts as a
        // change.
        Collection<UserPasswordHistory> latest = getUserPasswordHistoryDao().findUserPasswordHistory(user.getUsername(), 1);
        if (!latest.isEmpty() && password.equals(latest.iterator().next().getPassword())) {
            return;
        }
        addHistory(user);
        UserExtra extra = getUserExtraDao().getUserExtra(user.getUsername());
        // A user with no extras row gets one created with requiredPasswordChange false; an
        // existing row keeps its stored flag and only the date changes.
        if (extra == null) {
            extra = new UserExtra();
            extra.setId(user.getUsername());
            extra.setRequiredPasswordChange(false);
            extra.setLastPasswordChangeDate(new Date());
            getUserExtraDao().addUserExtra(extra);
        } else {
            extra.setLastPasswordChangeDate(new Date());
            getUserExtraDao().updateUserExtra(extra);
        }
    }

    private void addHistory(User user) {
        UserPasswordHistory history = new UserPasswordHistory();
        // A random UUID serves as the id, since a user has many entries; the updated date is what
        // the DAO orders by to find the newest.
        history.setId(UUID.randomUUID().toString());
        history.setUsername(user.getUsername());
        history.setPassword(user.getPassword());
        history.setUpdatedDate(new Date());
        getUserPasswordHistoryDao().addUserPasswordHistory(history);
    }
}
