package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * Options binder that lists directory users as form options, with each username as the option
 * value and the full name as its label; orgId, deptId, gradeId and groupId narrow the users when set.
 */
public class UserOptionsBinder extends DirectoryOptionsBinder<User> {

    @Override
    public String getName() {
        return "User Options Binder";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve users.";
    }

    /** The users of orgId, deptId, gradeId and groupId (each when set), by first name. */
    @Override
    protected Collection<User> getEntries(ExtDirectoryManager directoryManager) {
        return directoryManager.getUsers(null, filter("orgId"), filter("deptId"), filter("gradeId"), filter("groupId"), null, null, "firstName", false, null, null);
    }

    @Override
    protected String getOptionValue(User entry) {
        return entry.getUsername();
    }

    /** The full name, else the username. */
    @Override
    protected String getOptionLabel(User entry) {
        String name = DirectoryUtil.getUserFullName(entry);
        return !name.isEmpty() ? name : entry.getUsername();
    }

    @Override
    public String getLabel() {
        return "User Options Binder";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/userOptionsBinder.json", null, true, null);
    }
}
