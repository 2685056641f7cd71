package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.springframework.context.ApplicationContext;

/**
 * Options binder that lists directory departments as form options, with each department id as the
 * option value, of one organization when orgId is set.
 */
public class DepartmentOptionsBinder extends FormBinder implements FormLoadOptionsBinder {

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        return "Department Options Binder";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve departments.";
    }

    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet results = new FormRowSet();
        results.setMultiRow(true);
        ApplicationContext ac = AppUtil.getApplicationContext();
        ExtDirectoryManager directoryManager = (ExtDirectoryManager)ac.getBean("directoryManager");

        // An empty orgId lists the departments of every organization.
        String orgId = getPropertyString("orgId");
        Collection<Department> list = directoryManager.getDepartmentsByOrganizationId(null, orgId.isEmpty() ? null : orgId, "name", false, null, null);

        if ("true".equals(getPropertyString("addEmptyOption"))) {
            FormRow emptyRow = new FormRow();
            emptyRow.setProperty("value", "");
            emptyRow.setProperty("label", getPropertyString("emptyLabel"));
            results.add(emptyRow);
        }

        if (list != null) {
            for (Department o : list) {
                if (o.getId() != null) {
                    FormRow r = new FormRow();
                    r.setProperty("value", o.getId());
                    r.setProperty("label", o.getName() != null ? o.getName() : "");
                    results.add(r);
                }
            }
        }
        return results;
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
