// Stand-in for the platform core's app service.
package org.prinevik.apps.app.service;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.UuidGenerator;

public class AppService {

    private final FormDefinitionDao formDefinitionDao;
    private final FormDataDao formDataDao;

    public AppService(FormDefinitionDao formDefinitionDao, FormDataDao formDataDao) {
        this.formDefinitionDao = formDefinitionDao;
        this.formDataDao = formDataDao;
    }

    /** The form's stored row with the primary key, in a row set (empty when there is none). */
    public FormRowSet loadFormData(String appId, String version, String formDefId, String primaryKeyValue) {
        AppDefinition appDef = new AppDefinition();
        appDef.setAppId(appId);
        appDef.setVersion(Long.valueOf(version));
        FormDefinition formDef = formDefinitionDao.loadById(formDefId, appDef);
        FormRowSet rowSet = new FormRowSet();
        FormRow row = formDef != null ? formDataDao.load(formDefId, formDef.getTableName(), primaryKeyValue) : null;
        if (row != null) {
            rowSet.add(row);
        }
        return rowSet;
    }

    /** The app version, made current for this thread. */
    public AppDefinition getAppDefinition(String appId, String version) {
        AppDefinition appDef = new AppDefinition();
        appDef.setAppId(appId);
        appDef.setVersion(version != null && !version.isEmpty() ? Long.valueOf(version) : 1L);
        AppUtil.setCurrentAppDefinition(appDef);
        return appDef;
    }

    /** Stores the rows in the form's table; a row without an id gets the primary key value or a new one. */
    public FormRowSet storeFormData(String appId, String version, String formDefId, FormRowSet rowSet, String primaryKeyValue) {
        AppDefinition appDef = new AppDefinition();
        appDef.setAppId(appId);
        appDef.setVersion(Long.valueOf(version));
        FormDefinition formDef = formDefinitionDao.loadById(formDefId, appDef);
        if (formDef == null) {
            return null;
        }
        for (FormRow row : rowSet) {
            if (row.getId() == null || row.getId().isEmpty()) {
                row.setId(primaryKeyValue != null ? primaryKeyValue : UuidGenerator.getInstance().getUuid());
            }
        }
        formDataDao.saveOrUpdate(formDefId, formDef.getTableName(), rowSet);
        return rowSet;
    }

    /** The process whose record a process works on: the origin of its process link, else the process itself. */
    public String getOriginProcessId(String processId) {
        org.prinevik.workflow.model.WorkflowProcessLink link = ((org.prinevik.workflow.model.dao.WorkflowProcessLinkDao) AppUtil.getApplicationContext().getBean("workflowProcessLinkDao")).getWorkflowProcessLink(processId);
        return link != null ? link.getOriginProcessId() : processId;
    }

    /** The published version of the app, made current: the stand-in publishes the version current on this thread; null for another app. */
    public AppDefinition getPublishedAppDefinition(String appId) {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (appDef == null || !appDef.getAppId().equals(appId)) {
            return null;
        }
        AppUtil.setCurrentAppDefinition(appDef);
        return appDef;
    }
}
