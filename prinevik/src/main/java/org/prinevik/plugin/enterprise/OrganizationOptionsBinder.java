/*
 * Supplies form option rows that list directory organizations. load gets the "directoryManager"
 * bean from the application context and asks it for the organization collection. Each organization
 * becomes a row whose value is its id and whose label is its name. An optional blank option,
 * controlled by the addEmptyOption and emptyLabel properties, can be placed first, and
 * getPropertyOptions reads the JSON that defines those properties from a plugin resource.
 */
package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.springframework.context.ApplicationContext;

public class OrganizationOptionsBinder extends FormBinder implements FormLoadOptionsBinder {

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        return "Organization Options Binder";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve organizations.";
    }

    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet results = new FormRowSet();
        // Marked multi-row because the set carries one row per option rather than a single record.
        results.setMultiRow(true);
        ApplicationContext ac = AppUtil.getApplicationContext();
        ExtDirectoryManager directoryManager = (ExtDirectoryManager)ac.getBean("directoryManager");

        Collection<Organization> orgList = directoryManager.getOrganizationsByFilter(null, "name", false, null, null);

        // Only the exact lowercase string "true" adds the blank row. It is added before any
        // organization row, so it is always first, with value "" and the configured label.
        if ("true".equals(getPropertyString("addEmptyOption"))) {
            FormRow emptyRow = new FormRow();
            emptyRow.setProperty("value", "");
            emptyRow.setProperty("label", getPropertyString("emptyLabel"));
            results.add(emptyRow);
        }

        if (orgList != null) {
            for (Organization o : orgList) {
                // Organizations without an id are skipped because the id is the stored option
                // value, while a null name only becomes an empty label.
                if (o.getId() != null) {
                    FormRow r = new FormRow();
                    r.setProperty("value", o.getId());
                    r.setProperty("label", o.getName() != null ? o.getName() : "");
                    results.add(r);
                }
            }
        }
        // When the directory returns null or nothing, the result is empty, or holds just the blank
        // row.
        return results;
    }

    @Override
    public String getLabel() {
        return "Organization Options Binder";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/organizationOptionsBinder.json", null, true, "message/form/OrganizationOptionsBinder");
    }
}
