// Stand-in for the platform core's form utility: finds elements in a form's tree and reads their values.
package org.prinevik.apps.form.service;

import java.util.Arrays;

import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormValidator;
import org.springframework.context.ApplicationContext;

public class FormUtil {

    public static final String FORM_META_ORIGINAL_ID = "_FORM_META_ORIGINAL_ID";
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_TABLE_NAME = "tableName";

    /** Readonly at a level: 2 asks for the persistable readonly (readonly = "readonly") of the element or one holding it. */
    public static boolean isReadonly(Element element, FormData formData, int level) {
        if (level != 2) {
            return isReadonly(element, formData);
        }
        for (Element e = element; e != null; e = e.getParent()) {
            if ("readonly".equalsIgnoreCase(e.getPropertyString("readonly"))) {
                return true;
            }
        }
        return false;
    }

    /** Collects the rows each element in the tree formats, per nearest store binder, into the form data. */
    public static FormData executeElementFormatData(Element element, FormData formData) {
        FormRowSet rows = element.formatData(formData);
        if (rows != null && !rows.isEmpty()) {
            Element holder = element;
            while (holder != null && !(holder.getStoreBinder() instanceof org.prinevik.apps.form.model.FormStoreBinder)) {
                holder = holder.getParent();
            }
            if (holder != null) {
                org.prinevik.apps.form.model.FormStoreBinder binder = (org.prinevik.apps.form.model.FormStoreBinder) holder.getStoreBinder();
                FormRowSet stored = formData.getStoreBinderData(binder);
                if (stored == null || stored.isEmpty()) {
                    formData.setStoreBinderData(binder, rows);
                } else {
                    stored.get(0).putAll(rows.get(0));
                }
            }
        }
        for (Element child : element.getChildren()) {
            formData = executeElementFormatData(child, formData);
        }
        return formData;
    }

    /** Lets each element in the tree adjust the form data before validation. */
    public static FormData executeElementFormatDataForValidation(Element element, FormData formData) {
        formData = element.formatDataForValidation(formData);
        for (Element child : element.getChildren()) {
            formData = executeElementFormatDataForValidation(child, formData);
        }
        return formData;
    }

    public static ApplicationContext getApplicationContext() {
        return AppUtil.getApplicationContext();
    }

    /** The request parameter that carries the element's value: its custom name, else its id. */
    public static String getElementParameterName(Element element) {
        String name = element.getCustomParameterName();
        return (name != null && !name.isEmpty()) ? name : element.getPropertyString("id");
    }

    /** The outermost form that holds the element. */
    public static Form findRootForm(Element element) {
        Form form = null;
        for (Element e = element; e != null; e = e.getParent()) {
            if (e instanceof Form) {
                form = (Form) e;
            }
        }
        return form;
    }

    /** The element with the id in the tree under rootElement, or null. */
    public static Element findElement(String id, Element rootElement, FormData formData) {
        if (rootElement == null || id == null) {
            return null;
        }
        if (id.equals(rootElement.getPropertyString("id"))) {
            return rootElement;
        }
        for (Element child : rootElement.getChildren()) {
            Element found = findElement(id, child, formData);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The element with the id in the tree under rootElement as built, or null; sub forms are searched as far as they are built. */
    public static Element findElement(String id, Element rootElement, FormData formData, Boolean includeSubForm) {
        return findElement(id, rootElement, formData);
    }


    /** Runs the element's options binder; the form data keeps the options it loads. */
    public static FormData executeOptionBinders(Element element, FormData formData) {
        if (element.getOptionsBinder() instanceof org.prinevik.apps.form.model.FormLoadOptionsBinder) {
            org.prinevik.apps.form.model.FormLoadOptionsBinder binder = (org.prinevik.apps.form.model.FormLoadOptionsBinder) element.getOptionsBinder();
            formData.setOptionsBinderData(element.getOptionsBinder(), binder.load(element, formData.getPrimaryKeyValue(), formData));
        }
        return formData;
    }

    /** The element's options (value and label maps): those its options binder loaded, else its "options" property. */
    public static java.util.Collection<java.util.Map> getElementPropertyOptionsMap(Element element, FormData formData) {
        java.util.Collection<java.util.Map> options = new java.util.ArrayList<java.util.Map>();
        FormRowSet rows = element.getOptionsBinder() != null ? formData.getOptionsBinderData(element.getOptionsBinder()) : null;
        if (rows != null) {
            options.addAll(rows);
        } else if (element.getProperty("options") instanceof Object[]) {
            for (Object o : (Object[]) element.getProperty("options")) {
                options.add((java.util.Map) o);
            }
        } else if (element.getProperty("options") instanceof org.json.JSONArray) {
            for (Object o : ((org.json.JSONArray) element.getProperty("options")).toList()) {
                options.add((java.util.Map) o);
            }
        }
        return options;
    }

    /** The element's submitted values, else the value its nearest load binder loaded for it. */
    public static String[] getElementPropertyValues(Element element, FormData formData) {
        String[] values = formData.getRequestParameterValues(getElementParameterName(element));
        return values != null ? values : getLoadedValues(element, formData);
    }

    /** True when the values differ from the ones the element's load binder gave it. */
    public static boolean isElementPropertyValuesChanges(Element element, FormData formData, String[] values) {
        return !Arrays.equals(getLoadedValues(element, formData), values);
    }

    /** The value the element's nearest load binder loaded for it, else its default value. */
    private static String[] getLoadedValues(Element element, FormData formData) {
        FormRow row = getLoadedRow(element, formData);
        if (row != null) {
            String value = row.getProperty(element.getPropertyString("id"));
            return value != null ? value.split(";") : new String[0];
        }
        String value = element.getPropertyString("value");
        return value.isEmpty() ? new String[0] : new String[] {value};
    }

    /** The row the element's nearest load binder loaded, or null. */
    private static FormRow getLoadedRow(Element element, FormData formData) {
        for (Element e = element; e != null; e = e.getParent()) {
            FormBinder binder = e.getLoadBinder();
            FormRowSet rows = binder != null ? formData.getLoadBinderData(binder) : null;
            if (rows != null) {
                return rows.isEmpty() ? null : rows.get(0);
            }
        }
        return null;
    }

    /** The element's first submitted value, else its whole loaded value (not split at ";"), or an empty string. */
    public static String getElementPropertyValue(Element element, FormData formData) {
        FormRow row = formData.getRequestParameterValues(getElementParameterName(element)) == null ? getLoadedRow(element, formData) : null;
        if (row != null) {
            return row.getProperty(element.getPropertyString("id"), "");
        }
        String[] values = getElementPropertyValues(element, formData);
        return values != null && values.length > 0 ? values[0] : "";
    }

    /** True when the element or one of the elements holding it is set readonly. */
    public static boolean isReadonly(Element element, FormData formData) {
        for (Element e = element; e != null; e = e.getParent()) {
            if ("true".equalsIgnoreCase(e.getPropertyString("readonly"))) {
                return true;
            }
        }
        return false;
    }

    /** Renders the element's FreeMarker template /templates/{template} with the element, its parameter name, value and error. */
    public static String generateElementHtml(Element element, FormData formData, String template, java.util.Map dataModel) {
        String paramName = getElementParameterName(element);
        dataModel.put("element", element);
        dataModel.put("elementParamName", paramName);
        dataModel.put("formData", formData);
        dataModel.put("request", org.prinevik.workflow.util.WorkflowUtil.getHttpServletRequest());
        dataModel.put("value", getElementPropertyValue(element, formData));
        String error = formData != null ? formData.getFormErrors().get(paramName) : null;
        if (error != null) {
            dataModel.put("error", error);
        }
        org.prinevik.plugin.base.PluginManager pm = (org.prinevik.plugin.base.PluginManager) getApplicationContext().getBean("pluginManager");
        return pm.getPluginFreeMarkerTemplate(dataModel, element.getClassName(), "/templates/" + template, null);
    }

    public static String getElementValidatorDecoration(Element element, FormData formData) {
        FormValidator validator = element.getValidator();
        return validator != null ? validator.getElementDecoration(element, formData) : "";
    }

    /** Runs the validator of each element in the tree; false when any refuses its values. */
    public static boolean executeValidators(Element element, FormData formData) {
        boolean valid = true;
        FormValidator validator = element.getValidator();
        if (validator != null) {
            valid = validator.validate(element, formData, getElementPropertyValues(element, formData));
        }
        java.util.Collection<Element> children = element.getChildren(formData);
        for (Element child : children != null ? children : element.getChildren()) {
            valid = executeValidators(child, formData) && valid;
        }
        return valid;
    }

    /** True when the form holding the element was submitted (its "_SUBMITTED" parameter is posted). */
    public static boolean isFormSubmitted(Element element, FormData formData) {
        Form form = findRootForm(element);
        return formData != null && formData.getRequestParameter((form != null ? getElementParameterName(form) : "") + "_SUBMITTED") != null;
    }

    /** Rows from a JSON array of objects; each row keeps its object's JSON in "jsonrow". */
    public static FormRowSet jsonToFormRowSet(String json) {
        FormRowSet rows = new FormRowSet();
        rows.setMultiRow(true);
        if (json == null || json.trim().isEmpty()) {
            return rows;
        }
        org.json.JSONArray array = new org.json.JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            org.json.JSONObject obj = array.getJSONObject(i);
            FormRow row = new FormRow();
            for (String key : obj.keySet()) {
                if (!key.startsWith("_")) {
                    row.setProperty(key, obj.isNull(key) ? "" : obj.get(key).toString());
                }
            }
            row.setProperty("jsonrow", obj.toString());
            rows.add(row);
        }
        return rows;
    }

    /** The rows as a JSON array of objects. */
    public static String formRowSetToJson(FormRowSet rows) {
        org.json.JSONArray array = new org.json.JSONArray();
        if (rows != null) {
            for (FormRow row : rows) {
                array.put(new org.json.JSONObject(row));
            }
        }
        return array.toString();
    }

    /** The element with the id in the form JSON, built from it. */
    public static Element findAndParseElement(String formJson, String id) {
        FormService formService = (FormService) getApplicationContext().getBean("formService");
        return findElement(id, formService.createElementFromJson(formJson), null);
    }

    /** True when the element loads its options by AJAX: it names a controlling field. */
    public static boolean isAjaxOptionsSupported(Element element, FormData formData) {
        return !element.getPropertyString("controlField").isEmpty();
    }

    /** The form's stored row as a JSON object, or null when there is none. */
    public static String loadFormDataJson(String appId, String version, String formDefId, String primaryKeyValue, boolean includeSubformData, boolean includeReferenceElements, boolean flatten, org.prinevik.workflow.model.WorkflowAssignment assignment) {
        AppService appService = (AppService) getApplicationContext().getBean("appService");
        FormRowSet rows = appService.loadFormData(appId, version, formDefId, primaryKeyValue);
        return rows.isEmpty() ? null : new org.json.JSONObject(rows.get(0)).toString();
    }
}
