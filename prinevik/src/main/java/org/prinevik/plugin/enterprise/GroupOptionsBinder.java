package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * Options binder that lists directory groups as form options, with each group id as the
 * option value, of one organization when orgId is set.
 */
public class GroupOptionsBinder extends DirectoryOptionsBinder<Group> {

    @Override
    public String getName() {
        return "Group Options Binder";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve groups.";
    }

    /** The groups of the organization orgId, or of every organization when it is empty, by name. */
    @Override
    protected Collection<Group> getEntries(ExtDirectoryManager directoryManager) {
        return directoryManager.getGroupsByOrganizationId(null, filter("orgId"), "name", false, null, null);
    }

    @Override
    protected String getOptionValue(Group entry) {
        return entry.getId();
    }

    @Override
    protected String getOptionLabel(Group entry) {
        return entry.getName() != null ? entry.getName() : "";
    }

    @Override
    public String getLabel() {
        return "Group Options Binder";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/groupOptionsBinder.json", null, true, null);
    }
}
