package org.prinevik.plugin.directory;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.plugin.enterprise.ExternalDirectoryDatalistBinder;

/**
 * Lists the users of the platform's directory (the built-in one and the directories its settings
 * join), keyed by username, as ExternalDirectoryDatalistBinder lists an external directory's users.
 * PermissionMenu's user picker lists the users through it.
 */
public class DirectoryUserDatalistBinder extends ExternalDirectoryDatalistBinder {

    public DirectoryUserDatalistBinder() {
        setProperty("type", User.class.getName());
    }

    @Override
    public String getName() {
        return "DirectoryUserDatalistBinder";
    }

    @Override
    public String getPrimaryKeyColumnName() {
        return "username";
    }

    @Override
    protected ExtDirectoryManager getDM() {
        return (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
    }
}
