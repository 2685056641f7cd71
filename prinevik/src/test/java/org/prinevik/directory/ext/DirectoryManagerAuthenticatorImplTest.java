/*
 * Checks that signing in through the directory authenticator plugin ends in the licence refusal
 * whether or not the password matches. A user whose password is hashed with StringUtil.md5Base16
 * is added to the Host's user store, the authenticator is fetched from the plugin manager by its
 * class name, and both attempts must throw the same message.
 */
package org.prinevik.directory.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class DirectoryManagerAuthenticatorImplTest {

    @Test
    void aSignInStopsAtTheLicenceRefusal() {
        GenericApplicationContext context = Host.createContext();
        User user = new User();
        user.setId("erin");
        user.setUsername("erin");
        user.setPassword(StringUtil.md5Base16("secret"));
        context.getBean("userDao", UserDao.class).addUser(user);
        DirectoryManager directory = context.getBean("directoryManager", DirectoryManager.class);
        DirectoryManagerAuthenticatorImpl authenticator = (DirectoryManagerAuthenticatorImpl) context.getBean("pluginManager", PluginManager.class)
                .getPlugin(DirectoryManagerAuthenticatorImpl.class.getName());

        // The right and the wrong password give the same refusal, so the licence check decides the
        // outcome in both cases.
        for (String password : new String[] {"secret", "wrong"}) {
            RuntimeException refusal = assertThrows(RuntimeException.class, () -> authenticator.authenticate(directory, "erin", password));
            assertEquals("The licence is not valid.", refusal.getMessage());
        }
    }
}
