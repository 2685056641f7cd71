/*
 * Resolves hash variables of the form binder.[options.][APP_ID.]FORM_DEF_ID.FIELD_ID[PRIMARY_KEY]
 * to the stored value of one form field. processHashVariable parses the key and picks the app,
 * then fixes the record key from the brackets, the request or the workflow assignment. It calls
 * initFormAndData to build the form and run its load binders, then finds the element and joins its
 * values with ";". Forms, loaded data and option lists are kept in instance maps under "##"-joined
 * keys, so repeated variables handled by one plugin instance reuse what was loaded. A thread-local
 * flag makes the plugin return null while a form is being loaded on the same thread, and the
 * current app definition is restored afterwards.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.lib.FormHashVariable;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcessLink;
import org.prinevik.workflow.model.service.WorkflowManager;

public class FormBinderHashVariable extends DefaultHashVariablePlugin {
    
    /**
     * When a key starts with this marker, the field's stored option values are replaced by their
     * option labels.
     */
    protected static final String OPTIONS_LABEL_PREFIX = "options.";
    
    /**
     * The key is appId##formDefId.
     */
    protected Map<String, Form> formCache = new HashMap<String, Form>();
    /**
     * The key is appId##formDefId##primaryKey, so each record of a form is loaded once.
     */
    protected Map<String, FormData> formDataCache = new HashMap<String, FormData>();
    /**
     * The key is appId##formDefId##fieldId##primaryKey and holds the option maps used for label
     * lookup.
     */
    protected Map<String, Collection<Map>> formOptionsCache = new HashMap<String, Collection<Map>>();

    /**
     * Null means no load is in progress on this thread. initFormAndData sets it to true around the
     * outermost load. While it is set, processHashVariable returns null for every key, so
     * variables met while loading a form are not resolved here.
     */
    protected static final ThreadLocal<Boolean> doNotParse = ThreadLocal.withInitial(() -> null);

    @Override
    public String processHashVariable(String variableKey) {
        if (doNotParse.get() != null) {
            return null;
        }
        
        // Saved so that the finally block can put it back, whatever the loading and app lookups
        // below leave as the current app.
        AppDefinition currentAppDef = AppUtil.getCurrentAppDefinition();
        try {
            String tempVariableKey = variableKey;
            String primaryKey = null;
            
            // For example, "hr.leave.status[abc]" gives primaryKey "abc" and the key
            // "hr.leave.status". Empty brackets "[]" resolve to an empty string at once.
            if (tempVariableKey.contains("[") && tempVariableKey.contains("]")) {
                primaryKey = tempVariableKey.substring(tempVariableKey.indexOf("[") + 1, tempVariableKey.indexOf("]"));
                tempVariableKey = tempVariableKey.substring(0, tempVariableKey.indexOf("["));

                if (primaryKey.isEmpty()) {
                    LogUtil.debug(FormBinderHashVariable.class.getName(), "#" + getPrefix() + "." + variableKey + "# is NULL");
                    return "";
                }
            }
            
            if (primaryKey == null) {
                // With no brackets, the record key comes from the current request.
                primaryKey = FormHashVariable.getPrimaryKeyFromRequest();
            }
            
            boolean retrieveOptionsLabel = false;
            if (tempVariableKey.startsWith(OPTIONS_LABEL_PREFIX)) {
                retrieveOptionsLabel = true;
                tempVariableKey = tempVariableKey.substring(OPTIONS_LABEL_PREFIX.length());
            }

            // Three parts mean app, form and field. Otherwise the first two are taken as form and
            // field, and the current app is used.
            String[] keyParts = tempVariableKey.split("\\.");
            String appId = null;
            String formDefId;
            String fieldId;
            if (keyParts.length == 3) {
                appId = keyParts[0];
                formDefId = keyParts[1];
                fieldId = keyParts[2];
            } else {
                formDefId = keyParts[0];
                fieldId = keyParts[1];
            }
            
            WorkflowAssignment wfAssignment = (WorkflowAssignment) getProperty("workflowAssignment");
            // Without a record key and without an assignment, no record can be located.
            if ((primaryKey == null || primaryKey.isEmpty()) && wfAssignment == null) {
                return null;
            }

            try {
                // check form definition ID and field ID
                if (formDefId == null || formDefId.isEmpty() || fieldId == null || fieldId.isEmpty()) {
                    return null;
                }
                
                AppDefinition appDef;
                // An explicit app ID resolves to that app's published definition. Otherwise the
                // current app is used.
                if (appId != null && !appId.isEmpty()) {
                    AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                    appDef = appService.getPublishedAppDefinition(appId);
                } else {
                    appDef = AppUtil.getCurrentAppDefinition();
                }
                
                // retrieve primary key from process
                if ((primaryKey == null || primaryKey.isEmpty()) && wfAssignment != null) {
                    WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                    WorkflowProcessLink link = workflowManager.getWorkflowProcessLink(wfAssignment.getProcessId());
                    if (link != null) {
                        primaryKey = link.getOriginProcessId();
                    } else {
                        primaryKey = wfAssignment.getProcessId();
                    }
                }

                if (appDef != null) {
                    // Taken from the definition, so cache keys are the same whether or not the app
                    // was named in the key.
                    appId = appDef.getAppId();
                    
                    initFormAndData(appDef, formDefId, primaryKey, wfAssignment);
                    Form form = formCache.get(appId + "##" + formDefId);
                    FormData formData = formDataCache.get(appId + "##" + formDefId + "##" + primaryKey);
                    // Covers a definition that was not found or JSON that built no form. In those
                    // cases initFormAndData caches nothing, so the next call tries the load again.
                    if (form == null || formData == null) {
                        LogUtil.debug(FormBinderHashVariable.class.getName(), "#" + getPrefix() + "." + variableKey + "# is NULL. Form not found.");
                        return "";
                    }

                    // get element
                    Element field = FormUtil.findElement(fieldId, form, formData, true);
                    if (field != null) {
                        String[] values = FormUtil.getElementPropertyValues(field, formData);
                        if (values != null && values.length > 0) {
                            // A single empty value skips the label lookup and joins to "".
                            if (retrieveOptionsLabel && (values.length != 1 || !values[0].isEmpty())) {
                                Collection<Map> options = formOptionsCache.get(appId + "##" + formDefId + "##" + fieldId + "##" + primaryKey);
                                if (options == null) {
                                    // Option binders run on the loaded data, and the updated data
                                    // replaces the cached entry, so later lookups for this record
                                    // see the options.
                                    formData = FormUtil.executeOptionBinders(field, formData);
                                    formDataCache.put(appId + "##" + formDefId + "##" + primaryKey, formData);
                                    options = FormUtil.getElementPropertyOptionsMap(field, formData);
                                }
                                // for options, show the option labels
                                if (options != null) {
                                    // Values that match no option keep their raw value. The loops
                                    // do not stop at the first match, so if several options share
                                    // a value the last one's label is used.
                                    formOptionsCache.put(appId + "##" + formDefId + "##" + fieldId + "##" + primaryKey, options);
                                    for (int i = 0; i < values.length; i++) {
                                        for (Map om : options) {
                                            if (values[i].equals(om.get("value"))) {
                                                values[i] = (String) om.get("label");
                                            }
                                        }
                                    }
                                }
                            }
                            // For example, values ["M","F"] with a label "Male" for "M" give
                            // "Male;F". Decryption is applied to the whole joined string.
                            return StringUtil.decryptContent(StringUtils.join(values, ";"));
                        } else {
                            LogUtil.debug(FormBinderHashVariable.class.getName(), "#" + getPrefix() + "." + variableKey + "# is NULL.");
                            return "";
                        }
                    } else {
                        LogUtil.debug(FormBinderHashVariable.class.getName(), "#" + getPrefix() + "." + variableKey + "# is NULL. Field not found.");
                        return "";
                    }
                } else {
                    LogUtil.debug(FormBinderHashVariable.class.getName(), "#" + getPrefix() + "." + variableKey + "# is NULL. APP not found.");
                    return "";
                }
            } catch (Exception e) {
                LogUtil.error(FormBinderHashVariable.class.getName(), e, "#" + getPrefix() + "." + variableKey + "#");
                return null;
            }
            
        } finally {
            AppUtil.setCurrentAppDefinition(currentAppDef);
        }
    }
    
    /**
     * Sets the thread flag only if it is unset, and clears it only if it set it, so nested calls
     * leave an outer load's flag in place. If the form is not cached, its definition is loaded and
     * parsed, its load binders run, and both form and data are cached. If only this record's data
     * is missing, just the load binders run. If both are cached, nothing happens.
     */
    protected void initFormAndData(AppDefinition appDef, String formDefId, String primaryKey, WorkflowAssignment wfAssignment) {
        boolean resetFlag = false;
        try {
            if (doNotParse.get() == null) {
                resetFlag = true;
                doNotParse.set(true);
            }
            
            Form form = formCache.get(appDef.getAppId() + "##" + formDefId);
            FormData formData = formDataCache.get(appDef.getAppId() + "##" + formDefId + "##" + primaryKey);

            // Any data already cached for this key is replaced by the fresh load.
            if (form == null) {
                formData = new FormData();
                formData.setPrimaryKeyValue(primaryKey);
                if (wfAssignment != null) {
                    formData.setProcessId(wfAssignment.getProcessId());
                    formData.setAssignment(wfAssignment);
                }
                FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
                FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
                FormDefinition formDef = formDefinitionDao.loadById(formDefId, appDef);
                if (formDef != null) {
                    String json = formDef.getJson();
                    if (wfAssignment != null) {
                        // Hash variables in the form JSON are resolved against the assignment only
                        // when one exists. This plugin's own variables yield null here because the
                        // flag is set.
                        json = AppUtil.processHashVariable(json, wfAssignment, "json", null);
                    }
                    form = (Form) formService.createElementFromJson(json);
                    if (form != null) {
                        formData = formService.executeFormLoadBinders(form, formData);
                        // Both maps are written only when the form was built. Callers treat a
                        // missing entry as "form not found".
                        formCache.put(appDef.getAppId() + "##" + formDefId, form);
                        formDataCache.put(appDef.getAppId() + "##" + formDefId + "##" + primaryKey, formData);
                    }
                }
            } else if (formData == null) {
                formData = new FormData();
                formData.setPrimaryKeyValue(primaryKey);
                if (wfAssignment != null) {
                    formData.setProcessId(wfAssignment.getProcessId());
                    formData.setAssignment(wfAssignment);
                }
                FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
                formData = formService.executeFormLoadBinders(form, formData);
                formDataCache.put(appDef.getAppId() + "##" + formDefId + "##" + primaryKey, formData);
            }
        } finally {
            if (resetFlag) {
                // The flag is removed rather than set to false, because callers test it for null.
                doNotParse.remove();
            }
        }
    }

    @Override
    public String getName() {
        return "Form Binder Hash Variable";
    }

    @Override
    public String getPrefix() {
        return "binder";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLabel() {
        return "Form Binder Hash Variable";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public Collection<String> availableSyntax() {
        // Lists eight forms: with or without the app ID, with or without brackets, and each again
        // with the options marker.
        Collection<String> syntax = new ArrayList<String>();
        syntax.add(getPrefix() + ".APP_ID.FORM_DEF_ID.FIELD_ID");
        syntax.add(getPrefix() + ".APP_ID.FORM_DEF_ID.FIELD_ID[PRIMARY_KEY]");
        syntax.add(getPrefix() + ".FORM_DEF_ID.FIELD_ID");
        syntax.add(getPrefix() + ".FORM_DEF_ID.FIELD_ID[PRIMARY_KEY]");
        
        syntax.add(getPrefix() + ".options.APP_ID.FORM_DEF_ID.FIELD_ID");
        syntax.add(getPrefix() + ".options.APP_ID.FORM_DEF_ID.FIELD_ID[PRIMARY_KEY]");
        syntax.add(getPrefix() + ".options.FORM_DEF_ID.FIELD_ID");
        syntax.add(getPrefix() + ".options.FORM_DEF_ID.FIELD_ID[PRIMARY_KEY]");
        return syntax;
    }
    
    @Override
    public String getPropertyAssistantDefinition() {
        return AppUtil.readPluginResource(getClassName(), "/properties/assist/formBinderHashVariable.json", null, true, null);
    }
    
    @Override
    public String escapeHashVariableValue(String value) {
        return AppUtil.escapeHashVariable(value);
    }
}
