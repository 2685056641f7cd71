package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.springframework.context.ApplicationContext;

/**
 * Options binder that lists directory groups as form options, with each group id as the
 * option value, of one organization when orgId is set.
 */
public class GroupOptionsBinder extends FormBinder implements FormLoadOptionsBinder {

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        return "Group Options Binder";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve groups.";
    }

    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet results = new FormRowSet();
        results.setMultiRow(true);
        ApplicationContext ac = AppUtil.getApplicationContext();
        ExtDirectoryManager directoryManager = (ExtDirectoryManager)ac.getBean("directoryManager");

        // An empty orgId lists the groups of every organization.
        String orgId = getPropertyString("orgId");
        Collection<Group> list = directoryManager.getGroupsByOrganizationId(null, orgId.isEmpty() ? null : orgId, "name", false, null, null);

        if ("true".equals(getPropertyString("addEmptyOption"))) {
            FormRow emptyRow = new FormRow();
            emptyRow.setProperty("value", "");
            emptyRow.setProperty("label", getPropertyString("emptyLabel"));
            results.add(emptyRow);
        }

        if (list != null) {
            for (Group o : list) {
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
        return "Group Options Binder";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/groupOptionsBinder.json", null, true, null);
    }
}
