// Stand-in for the platform core's form data list binder: lists a form's rows from its table; the
// form is the property formDefId of the current app.
package org.prinevik.apps.datalist.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListBinderDefault;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.workflow.model.service.WorkflowUserManager;

public abstract class FormRowDataListBinder extends DataListBinderDefault {

    private FormDefinition getFormDefinition(String formDefId) {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (appDef == null || formDefId == null || formDefId.isEmpty()) {
            return null;
        }
        return ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).loadById(formDefId, appDef);
    }

    /** The form formDefId of the current app, built from its definition; null when there is none. */
    protected Form getSelectedForm() {
        FormDefinition formDef = getFormDefinition(getPropertyString("formDefId"));
        if (formDef == null || formDef.getJson() == null || formDef.getJson().isEmpty()) {
            return null;
        }
        return (Form) ((FormService) AppUtil.getApplicationContext().getBean("formService")).createElementFromJson(formDef.getJson());
    }

    /** The table of the form formDefId of the current app; null when there is no such form. */
    protected String getTableName(String formDefId) {
        FormDefinition formDef = getFormDefinition(formDefId);
        return formDef != null ? formDef.getTableName() : null;
    }

    /** Whether the list shows the current user's workflow assignments. */
    protected boolean isInbox() {
        return getDatalist() != null && getDatalist().isInbox();
    }

    /**
     * The conditions joined into one; an inbox keeps only the rows of processes that the current
     * user has an assignment in.
     */
    protected DataListFilterQueryObject getCriteria(Map properties, DataListFilterQueryObject[] filterQueryObjects) {
        List<DataListFilterQueryObject> conditions = new ArrayList<>();
        if (filterQueryObjects != null) {
            conditions.addAll(Arrays.asList(filterQueryObjects));
        }
        if (isInbox()) {
            DataListFilterQueryObject inbox = new DataListFilterQueryObject();
            inbox.setOperator("AND");
            inbox.setQuery("(e.id = WORKFLOW_ASSIGNMENT.processId and WORKFLOW_ASSIGNMENT.username = ?)");
            inbox.setValues(new String[]{((WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager")).getCurrentUsername()});
            conditions.add(inbox);
        }
        return processFilterQueryObjects(conditions.toArray(new DataListFilterQueryObject[0]));
    }

    public abstract DataListCollection getInboxData(DataList datalist, Map properties, DataListFilterQueryObject[] filterQueryObjects, String sort, Boolean desc, Integer start, Integer rows);

    public abstract int getInboxDataTotalRowCount(DataList datalist, Map properties, DataListFilterQueryObject[] filterQueryObjects);
}
