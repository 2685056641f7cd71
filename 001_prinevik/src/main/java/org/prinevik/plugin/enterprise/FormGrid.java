package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.ResourceBundleUtil;

/**
 * A grid of rows: its columns are the "options" property (one map per column: value = column id,
 * label, formatType, format, ...), its rows come from the posted PARAM_JSON_DATA or the load binder.
 */
public abstract class FormGrid extends Element implements FormBuilderPaletteElement {

    protected FormData formData;
    protected Map<FormData, FormRowSet> cachedRowSet = new HashMap<FormData, FormRowSet>();
    /** Option labels of option columns, keyed "formDefId:fieldId:value". */
    protected Map<String, String> optionsMap;
    /** Form JSON per form id, loaded once. */
    protected Map<String, String> optionFormsJson = new HashMap<String, String>();

    @Override
    public String getFormBuilderIcon() {
        return "<i class=\"fas fa-table\"></i>";
    }

    /** The decorator shown after the label: "*" when the grid must have rows. */
    public String getDecorator() {
        String min = getPropertyString("validateMinRow");
        return !min.isEmpty() && !"0".equals(min) ? "*" : "";
    }

    /** The column settings keyed by column id, in column order. */
    protected Map<String, Map> getHeaderMap(FormData formData) {
        Map<String, Map> headers = new LinkedHashMap<String, Map>();
        Object options = getProperty("options");
        if (options instanceof Collection) {
            for (Object opt : (Collection) options) {
                headers.put(((Map) opt).get("value").toString(), (Map) opt);
            }
        } else if (options instanceof Object[]) {
            for (Object opt : (Object[]) options) {
                headers.put(((Map) opt).get("value").toString(), (Map) opt);
            }
        }
        return headers;
    }

    /** The posted rows, else the load binder's. */
    protected FormRowSet getRows(FormData formData) {
        String json = formData.getRequestParameter(FormUtil.getElementParameterName(this) + "_JSON_DATA");
        if (json != null) {
            return FormUtil.jsonToFormRowSet(preprocessRowJson(json, formData, 0, getHeaderMap(formData)));
        }
        FormRowSet rows = formData.getLoadBinderData(this);
        return rows != null ? rows : new FormRowSet();
    }

    /**
     * Prepares one posted row (JSON object) at index rowCount: a disabled column without a formula
     * cannot be changed by the user, so it keeps the value the load binder gave that row.
     */
    protected String preprocessRowJson(String rowJson, FormData formData, int rowCount, Map<String, Map> headerMap) {
        JSONObject row = new JSONObject(rowJson);
        FormRowSet loaded = formData.getLoadBinderData(this);
        FormRow old = loaded != null && loaded.isMultiRow() && rowCount < loaded.size() ? loaded.get(rowCount) : null;
        for (String key : new ArrayList<String>(row.keySet())) {
            if (isDisabledColumn(key, headerMap) && !hasFormula(key)) {
                String oldValue = old != null ? old.getProperty(key) : null;
                row.put(key, oldValue != null ? oldValue : "");
            }
        }
        return row.toString();
    }

    protected boolean isDisabledColumn(String key, Map<String, Map> headerMap) {
        return false;
    }

    protected boolean hasFormula(String columnId) {
        return false;
    }

    /** The options (value to label) of a field of another form, remembered in optionsMap. */
    protected Map<String, String> getFormOptions(String formDefId, String fieldId, boolean useAjax, FormData formData) {
        Map<String, String> options = new LinkedHashMap<String, String>();
        String formJson = optionFormsJson.get(formDefId);
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (formJson == null && appDef != null) {
            FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDefinition formDef = formDefinitionDao.loadById(formDefId, appDef);
            if (formDef != null) {
                formJson = formDef.getJson();
                optionFormsJson.put(formDefId, formJson);
            }
        }
        Element element = formJson != null ? FormUtil.findAndParseElement(formJson, fieldId) : null;
        if (element != null) {
            if (useAjax && FormUtil.isAjaxOptionsSupported(element, formData)) {
                options.put("OPTIONS_USE_AJAX", "true");
            }
            Object opts = element.getProperty("options");
            if (opts instanceof Collection) {
                for (Object o : (Collection) opts) {
                    Map m = (Map) o;
                    String value = String.valueOf(m.get("value"));
                    String label = m.get("label") != null ? m.get("label").toString() : value;
                    options.put(value, label);
                    if (optionsMap == null) {
                        optionsMap = new HashMap<String, String>();
                    }
                    optionsMap.put(formDefId + ":" + fieldId + ":" + value, label);
                }
            }
        }
        return options;
    }

    protected Map<String, String> getFormOptions(String formDefId, String fieldId) {
        return getFormOptions(formDefId, fieldId, false, formData);
    }

    /** A cell's HTML: an options column shows the labels of its ";" separated values, others the escaped value. */
    public String formatColumn(String name, Map header, String recordId, String value, String appId, Long appVersion, String contextPath) {
        if (value == null) {
            return "";
        }
        if ("options".equals(String.valueOf(header.get("formatType"))) && optionsMap != null) {
            String prefix = header.get("format") + ":" + header.get("value") + ":";
            StringBuilder labels = new StringBuilder();
            for (String v : value.split(";")) {
                String label = optionsMap.get(prefix + v);
                labels.append(labels.length() > 0 ? ", " : "").append(label != null ? label : v);
            }
            return StringEscapeUtils.escapeHtml(labels.toString());
        }
        return StringEscapeUtils.escapeHtml(value);
    }

    /** Refuses fewer rows than validateMinRow or more than validateMaxRow. */
    @Override
    public Boolean selfValidate(FormData formData) {
        int count = getRows(formData).size();
        String min = getPropertyString("validateMinRow");
        String max = getPropertyString("validateMaxRow");
        String id = FormUtil.getElementParameterName(this);
        if (!min.isEmpty() && count < Integer.parseInt(min)) {
            formData.addFormError(id, ResourceBundleUtil.getMessage("form.grid.minRow", new Object[] {min}));
            return false;
        }
        if (!max.isEmpty() && count > Integer.parseInt(max)) {
            formData.addFormError(id, ResourceBundleUtil.getMessage("form.grid.maxRow", new Object[] {max}));
            return false;
        }
        return true;
    }

    /** A grid stores through a store binder (a FormBinder that is a FormStoreBinder). */
    public void setStoreBinder(FormStoreBinder storeBinder) {
        super.setStoreBinder((org.prinevik.apps.form.model.FormBinder) storeBinder);
    }
}
