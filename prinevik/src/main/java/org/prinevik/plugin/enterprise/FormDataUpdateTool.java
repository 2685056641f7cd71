/*
 * Builds one FormRow from the configured field and value pairs and stores it through AppService
 * under the record id tied to the current process. Each value is resolved for hash variables
 * against the current assignment before it is stored.
 */
package org.prinevik.plugin.enterprise;

import java.util.Date;
import java.util.Map;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.workflow.model.WorkflowAssignment;

/**
 * Updates fields of the form record of the running process with the configured values, hash
 * variables resolved; the other fields of the record stay as they are.
 */
public class FormDataUpdateTool extends DefaultApplicationPlugin {

    @Override
    public String getName() {
        return "Form Data Update Tool";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Updates fields of a form record with values.";
    }

    @Override
    public String getLabel() {
        return "Form Data Update Tool";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/app/formDataUpdateTool.json", null, true, "message/app/formDataUpdateTool");
    }

    @Override
    public Object execute(Map properties) {
        String formDefId = (String) properties.get("formDefId");
        Object[] fields = (Object[]) properties.get("fields");
        AppDefinition appDef = (AppDefinition) properties.get("appDef");
        WorkflowAssignment wfAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        // Without a form id, field entries or an assignment there is no record to update, so the
        // tool returns without storing.
        if (formDefId == null || fields == null || fields.length == 0 || wfAssignment == null) {
            return null;
        }
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        FormRow row = new FormRow();
        // The row id is what getOriginProcessId returns for the assignment's process, so the
        // stored row targets that record.
        row.setId(appService.getOriginProcessId(wfAssignment.getProcessId()));
        for (Object o : fields) {
            // Each entry is a map holding a field id under "field" and a text under "value".
            Map field = (Map) o;
            String value = AppUtil.processHashVariable((String) field.get("value"), wfAssignment, null, null);
            // A value that resolves to null is stored as an empty string. When two entries name
            // the same field, the later one wins.
            row.setProperty((String) field.get("field"), value != null ? value : "");
        }
        // The modified date is set to the current time on each run.
        row.setDateModified(new Date());
        FormRowSet rowSet = new FormRowSet();
        rowSet.add(row);
        // The row's own id is passed as the primary key, so the store targets the record that the
        // id names.
        appService.storeFormData(appDef.getId(), appDef.getVersion().toString(), formDefId, rowSet, row.getId());
        return null;
    }
}
