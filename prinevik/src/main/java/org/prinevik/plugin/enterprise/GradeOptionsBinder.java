package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * Options binder that lists directory grades as form options, with each grade id as the
 * option value, of one organization when orgId is set.
 */
public class GradeOptionsBinder extends DirectoryOptionsBinder<Grade> {

    @Override
    public String getName() {
        return "Grade Options Binder";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve grades.";
    }

    /** The grades of the organization orgId, or of every organization when it is empty, by name. */
    @Override
    protected Collection<Grade> getEntries(ExtDirectoryManager directoryManager) {
        return directoryManager.getGradesByOrganizationId(null, filter("orgId"), "name", false, null, null);
    }

    @Override
    protected String getOptionValue(Grade entry) {
        return entry.getId();
    }

    @Override
    protected String getOptionLabel(Grade entry) {
        return entry.getName() != null ? entry.getName() : "";
    }

    @Override
    public String getLabel() {
        return "Grade Options Binder";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/gradeOptionsBinder.json", null, true, null);
    }
}
