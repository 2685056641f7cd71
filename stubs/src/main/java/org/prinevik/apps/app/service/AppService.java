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
    private final java.util.Map<String, AppDefinition> publishedApps = new java.util.concurrent.ConcurrentHashMap<String, AppDefinition>();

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

    /** The process whose record a process works on: the stand-in links no processes, so each is its own origin. */
    public String getOriginProcessId(String processId) {
        return processId;
    }

    /** Makes the app version the published one of the app. */
    public AppDefinition publishApp(String appId, String version) {
        AppDefinition appDef = new AppDefinition();
        appDef.setAppId(appId);
        appDef.setVersion(Long.valueOf(version));
        publishedApps.put(appId, appDef);
        return appDef;
    }

    /** The app's published version, null when none is published. */
    public AppDefinition getPublishedAppDefinition(String appId) {
        return publishedApps.get(appId);
    }
}
