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

    /**
     * The app's published version, made current: the one the app definition DAO holds published; for an
     * app the DAO does not hold, the version current on this thread. Null when there is none.
     */
    public AppDefinition getPublishedAppDefinition(String appId) {
        org.prinevik.apps.app.dao.AppDefinitionDao appDefinitionDao = (org.prinevik.apps.app.dao.AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        AppDefinition published = null;
        for (AppDefinition appDef : appDefinitionDao.findPublishedApps(null, null, null, null)) {
            if (appDef.getAppId().equals(appId)) {
                published = appDef;
            }
        }
        AppDefinition current = AppUtil.getCurrentAppDefinition();
        if (published == null && appDefinitionDao.countLatestVersions(null, appId, null) == 0 && current != null && current.getAppId().equals(appId)) {
            published = current;
        }
        if (published != null) {
            AppUtil.setCurrentAppDefinition(published);
        }
        return published;
    }
}
