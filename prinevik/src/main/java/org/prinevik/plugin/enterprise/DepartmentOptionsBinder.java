package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * Options binder that lists directory departments as form options, with each department id as the
 * option value, of one organization when orgId is set.
 */
public class DepartmentOptionsBinder extends DirectoryOptionsBinder<Department> {

    @Override
    public String getName() {
        return "Department Options Binder";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve departments.";
    }

    /** The departments of the organization orgId, or of every organization when it is empty, by name. */
    @Override
    protected Collection<Department> getEntries(ExtDirectoryManager directoryManager) {
        return directoryManager.getDepartmentsByOrganizationId(null, filter("orgId"), "name", false, null, null);
    }

    @Override
    protected String getOptionValue(Department entry) {
        return entry.getId();
    }

    @Override
    protected String getOptionLabel(Department entry) {
        return entry.getName() != null ? entry.getName() : "";
    }

    @Override
    public String getLabel() {
        return "Department Options Binder";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/departmentOptionsBinder.json", null, true, null);
    }
}
