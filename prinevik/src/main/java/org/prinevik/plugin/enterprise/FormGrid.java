package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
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
 * A grid of rows: its columns are the "options" property (a FormRowSet, one row per column: value = column id,
 * label, formatType, format, ...), its rows come from the posted PARAM_JSON_DATA or the load binder.
 * On its own it is the plain grid element: a table of its rows, stored as rows by its store binder.
 */
public class FormGrid extends Element implements FormBuilderPaletteElement {

    protected FormData formData;
    protected Map<FormData, FormRowSet> cachedRowSet = new HashMap<FormData, FormRowSet>();
    /** Option labels of option columns, keyed "formDefId:fieldId:value". */
    protected Map<String, String> optionsMap;
    /** Form JSON per form id, loaded once. */
    protected Map<String, String> optionFormsJson = new HashMap<String, String>();

    @Override
    public String getName() {
        return "Form Grid";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Grid of rows, each row a record of the grid's columns";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/formGrid.json", null, true, null);
    }

    /** A table of the grid's rows (posted or loaded), each cell formatted by formatColumn. */
    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        this.formData = formData;
        Map<String, Map> headers = getHeaderMap(formData);
        Collection<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        for (FormRow row : getRows(formData)) {
            Map<String, String> cells = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Map> header : headers.entrySet()) {
                cells.put(header.getKey(), formatColumn(header.getKey(), header.getValue(), row.getId(), row.getProperty(header.getKey()),
                        appDef != null ? appDef.getAppId() : null, appDef != null ? appDef.getVersion() : null, AppUtil.getRequestContextPath()));
            }
            rows.add(cells);
        }
        dataModel.put("headers", headers);
        dataModel.put("rows", rows);
        dataModel.put("decoration", FormUtil.getElementValidatorDecoration(this, formData));
        dataModel.put("customDecorator", getDecorator());
        return FormUtil.generateElementHtml(this, formData, "formGrid.ftl", dataModel);
    }

    /** The rows for the store binder, one record each. */
    @Override
    public FormRowSet formatData(FormData formData) {
        FormRowSet rows = getRows(formData);
        rows.setMultiRow(true);
        for (FormRow row : rows) {
            row.remove("jsonrow");
        }
        return rows;
    }

    @Override
    public String getFormBuilderTemplate() {
        return "<label class='label'>" + getLabel() + "</label><table cellspacing='0'><tr><th>Column</th></tr><tr><td>Row</td></tr></table>";
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 1000;
    }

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
        FormRowSet options = (FormRowSet) getProperty("options");
        for (FormRow opt : options != null ? options : new FormRowSet()) {
            headers.put(opt.getProperty("value"), opt);
        }
        return headers;
    }

    /** Keeps the columns ("options") as a FormRowSet of column rows, whether they are set as an array, a list or JSON. */
    @Override
    public void setProperty(String property, Object value) {
        if ("options".equals(property) && value != null && !(value instanceof FormRowSet)) {
            Collection columns = value instanceof Collection ? (Collection) value : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value.toString().trim().isEmpty() ? new ArrayList() : new org.json.JSONArray(value.toString()).toList();
            FormRowSet rows = new FormRowSet();
            for (Object column : columns) {
                FormRow row = new FormRow();
                for (Map.Entry entry : ((Map<?, ?>) column).entrySet()) {
                    if (entry.getValue() != null) {
                        row.setProperty(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
                rows.add(row);
            }
            value = rows;
        }
        super.setProperty(property, value);
    }

    /** The posted rows (a JSON array, each row prepared by preprocessRowJson), else the load binder's. */
    protected FormRowSet getRows(FormData formData) {
        String json = formData.getRequestParameter(FormUtil.getElementParameterName(this) + "_JSON_DATA");
        if (json != null) {
            org.json.JSONArray posted = new org.json.JSONArray(json);
            org.json.JSONArray rows = new org.json.JSONArray();
            Map<String, Map> headers = getHeaderMap(formData);
            for (int i = 0; i < posted.length(); i++) {
                rows.put(new JSONObject(preprocessRowJson(posted.getJSONObject(i).toString(), formData, i, headers)));
            }
            return FormUtil.jsonToFormRowSet(rows.toString());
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
