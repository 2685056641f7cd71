// Stand-in for the platform core's form data: the request's values, the binders' data and the errors.
package org.prinevik.apps.form.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormData {

    private String primaryKeyValue;
    private String processId;
    private final Map<String, String[]> requestParams = new HashMap<String, String[]>();
    private final Map<String, String> formErrors = new LinkedHashMap<String, String>();
    private final Map<FormBinder, FormRowSet> loadBinderData = new HashMap<FormBinder, FormRowSet>();
    private final Map<FormBinder, FormRowSet> optionsBinderData = new HashMap<FormBinder, FormRowSet>();
    private org.prinevik.workflow.model.WorkflowAssignment assignment;

    private boolean stay;
    private final Map<FormStoreBinder, FormRowSet> storeBinderData = new HashMap<FormStoreBinder, FormRowSet>();
    private final Map<String, Object> formResults = new HashMap<String, Object>();
    private final Map<String, String> previousFormErrors = new LinkedHashMap<String, String>();

    /** Set when the form should be shown again instead of finishing the submit. */
    public void setStay(boolean stay) {
        this.stay = stay;
    }

    public boolean getStay() {
        return stay;
    }

    public FormRowSet getStoreBinderData(FormStoreBinder binder) {
        return storeBinderData.get(binder);
    }

    public void setStoreBinderData(FormStoreBinder binder, FormRowSet rows) {
        storeBinderData.put(binder, rows);
    }

    public Object getFormResult(String key) {
        return formResults.get(key);
    }

    /** Errors of the submit before this request. */
    public Map<String, String> getPreviousFormErrors() {
        return previousFormErrors;
    }

    public String getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(String primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getRequestParameter(String name) {
        String[] values = requestParams.get(name);
        return values != null && values.length > 0 ? values[0] : null;
    }

    public String[] getRequestParameterValues(String name) {
        return requestParams.get(name);
    }

    public void addRequestParameterValues(String name, String[] values) {
        requestParams.put(name, values);
    }

    public Map<String, String[]> getRequestParams() {
        return requestParams;
    }

    public void addFormError(String id, String error) {
        formErrors.put(id, error);
    }

    public Map<String, String> getFormErrors() {
        return formErrors;
    }

    public FormRowSet getLoadBinderData(FormBinder binder) {
        return loadBinderData.get(binder);
    }

    /** The rows the element's own load binder loaded. */
    public FormRowSet getLoadBinderData(Element element) {
        return element.getLoadBinder() != null ? loadBinderData.get(element.getLoadBinder()) : null;
    }

    public void setLoadBinderData(FormBinder binder, FormRowSet data) {
        loadBinderData.put(binder, data);
    }

    public FormRowSet getOptionsBinderData(FormBinder binder) {
        return optionsBinderData.get(binder);
    }

    public void setOptionsBinderData(FormBinder binder, FormRowSet data) {
        optionsBinderData.put(binder, data);
    }

    public void setAssignment(org.prinevik.workflow.model.WorkflowAssignment assignment) {
        this.assignment = assignment;
    }
}
