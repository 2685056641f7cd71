/*
 * Gives the IdP login flow one place to read and write users, roles, link rows and the session
 * login, passing each call on to a DAO, repository or service held in a final field. Provisioning
 * builds a new user from the claim and stores it. It then adds a link row whose claim username
 * equals the Prinevik username and marks that plugin as the user's default. canUnlinkPlugin
 * refuses the default plugin, so a provisioned user is kept from unlinking the plugin that created
 * them.
 */
package org.prinevik.directory.idp;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.prinevik.apps.util.UserAuthenticationService;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.RoleDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.idp.model.IdentityProviderLinkedUser;
import org.prinevik.directory.idp.repository.LinkedIdentityProviderRepository;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryManagerProxyImpl;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.UserSecurity;
import org.prinevik.workflow.model.service.WorkflowUserManager;

/**
 * Wraps user, role and link storage for the IdP flow. A link is a row of Prinevik username, plugin
 * UUID and claim username.
 */
public class IdentityProviderUserManager {
    private final WorkflowUserManager workflowUserManager;
    private final UserDao userDao;
    private final RoleDao roleDao;
    private final DirectoryManagerProxyImpl directoryManager;
    private final LinkedIdentityProviderRepository linkedIdpRepository;
    private final UserAuthenticationService userAuthenticationService;

    public IdentityProviderUserManager(
        WorkflowUserManager workflowUserManager,
        UserDao userDao,
        RoleDao roleDao,
        DirectoryManagerProxyImpl directoryManager,
        LinkedIdentityProviderRepository linkedIdpRepository,
        UserAuthenticationService userAuthenticationService
    ) {
        this.workflowUserManager = workflowUserManager;
        this.userDao = userDao;
        this.roleDao = roleDao;
        this.directoryManager = directoryManager;
        this.linkedIdpRepository = linkedIdpRepository;
        this.userAuthenticationService = userAuthenticationService;
    }

    public boolean addLinkedIdentityProvider(String prinevikUsername, String pluginUuid, String claimUsername) {
        return linkedIdpRepository.add(prinevikUsername, pluginUuid, claimUsername);
    }

    /**
     * The callback treats more than one returned row as a conflict, so the list size matters as
     * well as its contents.
     */
    public List<IdentityProviderLinkedUser> getLinkedIdentityProviders(String pluginUuid, String claimUsername) {
        return linkedIdpRepository.get(pluginUuid, claimUsername);
    }

    public Set<String> getLinkedIdpByUser(String prinevikUsername) {
        return linkedIdpRepository.getByPrinevikUsername(prinevikUsername);
    }

    /**
     * The email is bound as a query parameter rather than spliced into the clause text; several
     * users can match, which the auto-link path rejects.
     */
    public Collection<User> getUsersByEmail(String email) {
        return userDao.findUsers("WHERE e.email = ?", new Object[]{email}, null, null, null, null);
    }

    public User getUserByUsername(String username) {
        return directoryManager.getUserByUsername(username);
    }

    public boolean addIdpUser(User claim, String pluginUuid, boolean userProfileEditable) {
        Set<Role> roleSet = new HashSet<>();
        // A missing ROLE_USER is skipped, so the user is then created with an empty role set
        // instead of failing.
        Role roleUser = roleDao.getRole("ROLE_USER");
        if (roleUser != null) {
            roleSet.add(roleUser);
        }
        claim.setRoles(roleSet);

        // set password
        String password;
        // The random UUID is never returned or logged, so the user cannot know this password; it
        // only makes the stored password non-null.
        if (userProfileEditable) {
            // allow user to log in and edit profile
            password = encryptPassword(claim.getUsername(), UUID.randomUUID().toString());
        } else {
            // if external Identity Provider will be used next time can't use user profile to edit
            password = null;
        }
        claim.setPassword(password);

        boolean addSuccess = false;
        // The three writes short-circuit. If the user insert fails, no link is added, and if the
        // link fails, no default is set, but an earlier successful write is not undone. Any
        // exception leaves addSuccess false.
        try {
            addSuccess = userDao.addUser(claim)
                    && linkedIdpRepository.add(claim.getUsername(), pluginUuid, claim.getUsername())
                    && linkedIdpRepository.setDefault(claim.getUsername(), pluginUuid);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "");
        }

        return addSuccess;
    }

    /**
     * Uses the configured UserSecurity hash when one exists; otherwise it falls back to an MD5 hex
     * of the password alone, ignoring the username.
     */
    private String encryptPassword(String username, String password) {
        UserSecurity us = DirectoryUtil.getUserSecurity();
        if (us != null) {
            return us.encryptPassword(username, password);
        } else {
            return StringUtil.md5Base16(password);
        }
    }

    public boolean unlinkUser(String prinevikUser, String pluginUuid) {
        return linkedIdpRepository.remove(prinevikUser, pluginUuid);
    }

    public boolean canUnlinkPlugin(String prinevikUser, String pluginUuid) {
        // Only the plugin recorded as the user's default is refused; any other UUID passes,
        // including one the user never linked.
        boolean isDefault = linkedIdpRepository.getDefault(prinevikUser).equals(pluginUuid);
        return !isDefault;
    }

    /**
     * The callback treats a non-null result as a signed-in session and links the IdP to that user
     * instead of logging in.
     */
    public User getCurrentLoggedInUser() {
        return workflowUserManager.getCurrentUser();
    }

    public boolean loginUser(User user) {
        return userAuthenticationService.loginUser(user);
    }
}
