/*
 * Renders a spreadsheet-style grid form element and moves its row data between the request, load
 * binder data and the store binder. getRows resolves the rows once per FormData and caches them in
 * cachedRowSet. getDataJSON masks those rows for the client, and formatData encrypts and restores
 * values before storing. getSettings packs the column headers, grid flags and rows into one JSON
 * string for the interactive template. A plugin web service, reached through a nonce-signed URL
 * built by getServiceUrl, handles file upload and download and loads records from forms named in
 * FORMDATA formulas. The class also lists its offline static resources and reports offline-mode
 * warnings.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.lib.DatePicker;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.apps.userview.model.PwaOfflineResources;
import org.prinevik.apps.userview.model.PwaOfflineValidation;
import org.prinevik.commons.util.FileManager;
import org.prinevik.commons.util.FileStore;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.multipart.MultipartFile;

/**
 * Extends FormGrid and uses inherited state such as cachedRowSet, optionsMap and optionFormsJson,
 * which several methods here read and fill. It adds the plugin web service and the PWA offline
 * hooks.
 */
public class SpreadSheetGrid extends FormGrid implements PluginWebSupport, PwaOfflineResources, PwaOfflineValidation {

    /**
     * Holds the column ids whose option entry has a non-empty formula. collectFormulaColumns
     * rebuilds it at the start of each preprocessRowJson call, so hasFormula answers from the
     * options as they were at the last preprocessing.
     */
    private List<String> formulaColumns = new ArrayList<String>();
    protected Map<String, Form> optionsFormMap = new HashMap<String, Form>();

    /**
     * Captures the quoted first argument of a FORMDATA( call, case-insensitively. Group 1 holds a
     * double-quoted id and group 2 a single-quoted one; for example, FORMDATA('orders', x) gives
     * group 2 = orders.
     */
    protected static final Pattern FORMULA_FORM_PATTERN = Pattern.compile("FORMDATA\\s*\\(\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    /**
     * Placeholder sent to the client instead of any stored password. formatData recognises it on
     * submit and copies the previously loaded value back instead of encrypting the placeholder.
     */
    public static final String SECURE_VALUE = "****SECURE VALUE****";
    @Override
    public String getName() {
        return "SpreadSheet";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getDescription() {
        return "SpreadSheet Form Element";
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Column and grid options come from the bundled spreadSheet.json property definition.
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/spreadSheet.json", null, true, null);
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 1200;
    }

    @Override
    public String getFormBuilderTemplate() {
        // Builds a fixed form builder preview from localised header and cell messages. It is a
        // labelled two-by-two table that does not depend on the configured columns.
        return "<label class='label'>" + ResourceBundleUtil.getMessage("org.prinevik.plugin.enterprise.SpreadSheetGrid.pluginLabel") + "</label>"
                + "<table cellspacing='0'>"
                + "<tr><th>" + ResourceBundleUtil.getMessage("form.grid.header") + "</th><th>" + ResourceBundleUtil.getMessage("form.grid.header") + "</th></tr>"
                + "<tr><td>" + ResourceBundleUtil.getMessage("form.grid.cell") + "</td><td>" + ResourceBundleUtil.getMessage("form.grid.cell") + "</td></tr>"
                + "</table>";
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        // Kept on the instance because getSettings later reads this.formData when it builds the
        // row data.
        this.formData = formData;

        String template;
        
        // The app id and version go to the template as well as into the settings JSON, so both
        // render paths can build app-scoped URLs.
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        dataModel.put("appId", appDef.getAppId());
        dataModel.put("appVersion", appDef.getVersion());
        String decoration = FormUtil.getElementValidatorDecoration(this, formData);
        dataModel.put("decoration", decoration);
        
        // The custom decorator is added only when both FormUtil.isReadonly checks, with flags 1
        // and 2, return false.
        if (!FormUtil.isReadonly(this, formData, 1) && !FormUtil.isReadonly(this, formData, 2)) {
            dataModel.put("customDecorator", getDecorator());
        }

        // When the _FORM_PDF_GENERATION result is present, the PDF template gets the header map
        // and rows directly. Otherwise the interactive template gets the single JSON string from
        // getSettings.
        if (formData.getFormResult("_FORM_PDF_GENERATION") != null) {
            template = "spreadSheet_pdf.ftl";
            // required for the PDF template
            Map<String, Map> headers = getHeaderMap(formData);
            dataModel.put("headers", headers);

            FormRowSet rows = getRows(formData);
            dataModel.put("rows", rows);
        } else {
            template = "spreadSheet.ftl";
            dataModel.put("settings", getSettings(formData));
        }
        return FormUtil.generateElementHtml(this, formData, template, dataModel);
    }

    /**
     * Builds the JSON object the client grid starts from: rewritten column headers, grid flags,
     * localised context-menu messages, row data, the signed service URL and summary flags. Any
     * exception anywhere returns "{}", so one bad column map produces an empty settings object
     * rather than a partial one.
     */
    public String getSettings(FormData formData) {
        try {
            JSONObject settings = new JSONObject();
            Object optionProperty = getProperty("options");
            JSONArray headers = new JSONArray();
            // Each option map is rewritten with put rather than copied in this method. Every
            // option, changed or not, ends up in headers in its configured order.
            if (optionProperty != null && optionProperty instanceof Collection) {
                for (Object opt:(ArrayList)optionProperty) {
                    Map optMap = (Map)opt;
                    // Encrypted columns are shown to the client as plain text columns. getRows
                    // decrypts enveloped values for display, and formatData encrypts these columns
                    // again on submit.
                    if ("encrypted".equals(optMap.get("formatType").toString())) {
                        optMap.put("formatType", "text");
                    } else {

                        if ("autocomplete".equals(optMap.get("formatType").toString()) ||
                                "dropdown".equals(optMap.get("formatType").toString())) {
                            // Only a bare form definition id is resolved here; a format that
                            // starts with http or contains ';' goes to the client unchanged. A
                            // {{...}} suffix is split off and kept: format abc{{x}} looks up form
                            // abc and appends {{x}} after the options JSON.
                            if (!optMap.get("format").toString().startsWith("http") && !optMap.get("format").toString().contains(";")) {
                                String formDefId = optMap.get("format").toString();
                                String extraSetting = "";
                                if (formDefId.contains("{{") && formDefId.contains("}}")) {
                                    extraSetting = formDefId.substring(formDefId.indexOf("{{"));
                                    formDefId = formDefId.substring(0, formDefId.indexOf("{{"));
                                }

                                // If the lookup gives null (no options or a JSON failure), the
                                // format stays the raw form id.
                                String options = getOptionsString(formDefId, optMap.get("value").toString(), formData);

                                if (options != null) {
                                    optMap.put("format", options + extraSetting);
                                }
                            }
                        } else if ("image".equals(optMap.get("formatType").toString()) || "file".equals(optMap.get("formatType").toString())){
                            // The referenced form's JSON is cached in optionFormsJson by form id
                            // after hash-variable processing. The quoted "{}" strings in it are
                            // turned into empty objects, so several columns on the same form load
                            // the definition only once.
                            String formJson = optionFormsJson.get(optMap.get("format").toString());
                            if (formJson == null) {
                                AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                                if (appDef != null) {
                                    FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
                                    FormDefinition formDef = formDefinitionDao.loadById(optMap.get("format").toString(), appDef);
                                    if (formDef != null) {
                                        String json = formDef.getJson();
                                        formJson = AppUtil.processHashVariable(json, null, "json", null);
                                        formJson = formJson.replaceAll("\\\"\\{\\}\\\"", "{}");
                                        optionFormsJson.put(optMap.get("format").toString(), formJson);
                                    }
                                }
                            }
                            if (formJson != null) {
                                // Looks up the upload field named by the column's value inside
                                // that form's JSON.
                                Element element = FormUtil.findAndParseElement(formJson, optMap.get("value").toString());
                                if (element != null) {
                                    String json = "";
                                    try {
                                        json = (new JSONObject(element.getProperties())).toString();
                                    } catch (Exception ex) { }

                                    // The format becomes formId::propertiesJson so the client can
                                    // read the upload field's own settings. If serialising fails,
                                    // the suffix is empty but the :: separator is still added.
                                    optMap.put("format", optMap.get("format").toString() + "::" + json);
                                }
                            }
                        }
                    }
                    headers.put(optMap);
                }
            }
            settings.put("headers", headers);
            // The flags are copied as raw property strings, so the client sees values such as
            // "true" or "" rather than booleans.
            settings.put("fixedColumnsLeft", getPropertyString("fixedColumnsLeft"));
            settings.put("readonly", getPropertyString("readonly"));
            settings.put("disabledAdd", getPropertyString("disabledAdd"));
            settings.put("disabledDelete", getPropertyString("disabledDelete"));
            settings.put("validateMinRow", getPropertyString("validateMinRow"));
            settings.put("validateMaxRow", getPropertyString("validateMaxRow"));
            settings.put("minSpareRows", getPropertyString("minSpareRows"));
            settings.put("customSettings", getPropertyString("customSettings"));
            settings.put("disabledDelete", getPropertyString("disabledDelete"));
            settings.put("showRowNumber", getPropertyString("showRowNumber"));
            settings.put("headerSorting", getPropertyString("headerSorting"));
            settings.put("msg_row_above", ResourceBundleUtil.getMessage("form.spreadsheet.msg_row_above"));
            settings.put("msg_row_below", ResourceBundleUtil.getMessage("form.spreadsheet.msg_row_below"));
            settings.put("msg_remove_row", ResourceBundleUtil.getMessage("form.spreadsheet.msg_remove_row"));
            settings.put("msg_undo", ResourceBundleUtil.getMessage("form.spreadsheet.msg_undo"));
            settings.put("msg_redo", ResourceBundleUtil.getMessage("form.spreadsheet.msg_redo"));
            settings.put("msg_delete", ResourceBundleUtil.getMessage("form.spreadsheet.msg_delete"));
            // Row data is the masked JSON from getDataJSON parsed into an array. A result that
            // does not parse makes the whole method return "{}".
            settings.put("data", new JSONArray(getDataJSON(this.formData)));
            // This URL carries the nonce that webService checks before any upload, download or
            // form data load.
            settings.put("serviceURL", getServiceUrl());
            settings.put("contextPath", AppUtil.getRequestContextPath());

            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            settings.put("appId", appDef.getAppId());
            settings.put("appVersion", appDef.getVersion().toString());
            settings.put("isBE", DatePicker.isBE());

            // These are grid-level summary flags. calculateSummary instead reads enableSummary,
            // summaryType and roundFloat from each header map.
            JSONObject summarySettings = new JSONObject();
            summarySettings.put("enableSummary", getPropertyString("enableSummary"));
            summarySettings.put("summaryType", getPropertyString("summaryType"));
            summarySettings.put("roundFloat", getPropertyString("roundFloat"));

            settings.put("summarySettings", summarySettings);

            return settings.toString();
        } catch (Exception ex) {
            return "{}";
        }
    }

    /**
     * Turns the options of fieldId on form formDefId into a JSON string for the client. A map
     * containing the OPTIONS_USE_AJAX key is sent as a JSON object of key to value. Any other map
     * becomes an array of {value, label} objects in the map's iteration order. An empty map or a
     * serialisation error returns null, and callers then leave the format unchanged.
     */
    protected String getOptionsString(String formDefId, String fieldId, FormData formData) {

        // Makes sure the inherited optionsMap exists before getFormOptions is called.
        if (optionsMap == null) {
            optionsMap = new HashMap<String, String>();
        }
        if (optionsMap != null) {
            Map<String, String> options = getFormOptions(formDefId, fieldId, true, formData);
            if (options != null && !options.isEmpty()) {
                if (options.containsKey("OPTIONS_USE_AJAX")) {
                    try {
                        JSONObject jsonOptions = new JSONObject();

                        for (String key : options.keySet()) {
                            jsonOptions.accumulate(key, options.get(key));
                        }
                        return jsonOptions.toString();
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    try {
                        JSONArray jsonOptions = new JSONArray();
                        for (String key : options.keySet()) {
                            Map data = new HashMap<String, String>();
                            data.put("value", key);
                            data.put("label", options.get(key));
                            jsonOptions.put(data);
                        }
                        return jsonOptions.toString();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any request parameter ending in c_page_num marks a multi-page form step, and
     * formData.getStay() then decides the result. Without such a parameter the answer is false.
     */
    protected boolean isMultiPagedFormNavigation(FormData formData) {
        FormUtil.getElementParameterName(this);

        Map<String, String[]> params = formData.getRequestParams();
        for (String key : params.keySet()) {
            if (key.endsWith("c_page_num")) {
                return formData.getStay();
            }
        }

        return false;
    }

    /**
     * A popup form is recognised only when both _json and _jsonFormData were posted.
     */
    protected boolean isPopupForm(FormData formData) {
        return formData.getRequestParameter("_json") != null && formData.getRequestParameter("_jsonFormData") != null;
    }

    /**
     * Produces the row JSON sent to the client. Posted _JSON_DATA is used first so unsaved edits
     * survive a re-render. After an error-free submit of a normal, single-page, non-popup form the
     * parameter is removed, and the rows then come from getRows.
     */
    protected String getDataJSON(FormData formData) {
        this.formData = formData;

        String param = FormUtil.getElementParameterName(this);
        Map<String, String> errors = formData.getFormErrors();

        if (!isPopupForm(formData) && !isMultiPagedFormNavigation(formData) && FormUtil.isFormSubmitted(this, formData)
                && (errors == null || errors.isEmpty())) {
            formData.getRequestParams().remove(param + "_JSON_DATA");
        }

        String paramValue = formData.getRequestParameter(param + "_JSON_DATA");

        FormRowSet rows;
        if (paramValue != null) {
            // data are prepared from multiple forms
            rows = FormUtil.jsonToFormRowSet(paramValue);
        } else {
            if (FormUtil.isFormSubmitted(this, formData)) {
                rows = getRows(formData);
                // clear temp file path maps set in the preprocessRowJson step
                if (rows != null && !rows.isEmpty()) {
                    // These rows are the cached set objects, so clearing the maps here also
                    // affects later getRows callers for the same FormData.
                    for (FormRow r : rows) {
                        r.setTempFilePathMap(null);
                    }
                }
            } else {
                rows = getRows(formData);
            }
        }

        // Hide password and secure values when no load/store binder is used
        if (getLoadBinder() == null && getStoreBinder() == null && rows != null && !rows.isEmpty()) {
            Map<String, Map> headers = getHeaderMap(formData);
            for (FormRow r : rows) {
                // Loops over a snapshot of the keys so the row can be updated while it is being
                // iterated.
                for (Object k : new ArrayList<Object>(r.keySet())) {
                    String col = k.toString();
                    String value = r.getProperty(col);
                    Map header = headers.get(col);
                    if (header != null) {
                        // A header without formatType counts as type "", so only the envelope
                        // check applies to it.
                        String type = header.get("formatType") == null ? "" : header.get("formatType").toString();
                        if ("password".equalsIgnoreCase(type)) {
                            // mask password values
                            r.setProperty(col, SECURE_VALUE);
                        } else {
                            // Do not expose encrypted/secure-encoded values to the client
                            if (value != null && SecurityUtil.hasSecurityEnvelope(value)) {
                                r.setProperty(col, "");
                            }
                        }
                    } else {
                        // header not found: do not expose encrypted values
                        if (value != null && SecurityUtil.hasSecurityEnvelope(value)) {
                            r.setProperty(col, "");
                        }
                    }
                }
                // Sanitize the raw jsonrow so secrets are not exposed to the client
                String jsonrow = r.getProperty("jsonrow");
                if (jsonrow != null && !jsonrow.isEmpty()) {
                    try {
                        // jsonrow is a JSON copy of the row. Its keys are checked against the same
                        // header map, and unknown keys get type "" so only the envelope rule
                        // applies. The string is rewritten only when a value changed, and a
                        // jsonrow that does not parse is left as it is.
                        JSONObject jr = new JSONObject(jsonrow);
                        Iterator<String> it = jr.keys();
                        boolean updated = false;
                        while (it.hasNext()) {
                            String key = it.next();
                            Object oVal = jr.opt(key);
                            String sval = oVal == null ? null : oVal.toString();
                            Map header = headers.get(key);
                            String type = header == null ? "" : (header.get("formatType") == null ? "" : header.get("formatType").toString());
                            if ("password".equalsIgnoreCase(type)) {
                                jr.put(key, SECURE_VALUE);
                                updated = true;
                            } else if (sval != null && SecurityUtil.hasSecurityEnvelope(sval)) {
                                jr.put(key, "");
                                updated = true;
                            }
                        }
                        if (updated) {
                            r.setProperty("jsonrow", jr.toString());
                        }
                    } catch (Exception e) {
                        // ignore parse errors
                    }
                }
            }
        }

        return FormUtil.formRowSetToJson(rows);
    }

    @Override
    protected FormRowSet getRows(FormData formData) {
        this.formData = formData;
        if (!cachedRowSet.containsKey(formData)) {
            String id = getPropertyString("id");
            String param = FormUtil.getElementParameterName(this);

            FormRowSet rowSet = new FormRowSet();
            FormRow row;

            // The value property holds a default row set as JSON, used only when nothing later
            // replaces it.
            String json = getPropertyString("value");

            if (json != null && !json.isEmpty()) {
                rowSet = FormUtil.jsonToFormRowSet(json);
            }

            String paramValue = formData.getRequestParameter(param + "_JSON_DATA");

            if (paramValue != null) {
                // Posted JSON first goes through preprocessRowJson, starting at row index 0, so
                // file path maps are attached before the rows are built.
                paramValue = preprocessRowJson(paramValue, formData, 0, getHeaderMap(formData));
                // data are prepared from multiple forms
                rowSet = FormUtil.jsonToFormRowSet(paramValue);
            }

            // A submitted, editable form that posted rows keeps the user's rows; binder data is
            // not applied then.
            if (!FormUtil.isFormSubmitted(this, formData) || FormUtil.isReadonly(this, formData) || paramValue == null) {
                FormRowSet binderRowSet = formData.getLoadBinderData(this);

                if (binderRowSet != null) {
                    // convert json value to rowSet if not multi row
                    if (!binderRowSet.isMultiRow()) {
                        if (!binderRowSet.isEmpty()) {
                            row = binderRowSet.get(0);
                            String jsonValue = row.getProperty(id);
                            rowSet = FormUtil.jsonToFormRowSet(jsonValue);
                        }
                    } else {
                        rowSet = binderRowSet;
                    }

                    if (rowSet != null) {
                        Map<String, Map> headers = getHeaderMap(formData);
                        // Decrypt secure values and mask password columns
                        for (FormRow r : rowSet) {
                            for (Object k : r.keySet()) {
                                String col = k.toString();
                                String value = r.getProperty(col);
                                Map header = headers.get(col);
                                if (header != null) {
                                    // Each header reached here must carry formatType, because
                                    // toString is called on it without a null check.
                                    String type = header.get("formatType").toString();

                                    // Any enveloped value is decrypted for display. Password
                                    // columns are then replaced by SECURE_VALUE whether the
                                    // original was enveloped or a non-empty plain value, so an
                                    // empty password stays empty.
                                    if (SecurityUtil.hasSecurityEnvelope(value)) {
                                        r.setProperty(col, SecurityUtil.decrypt(value));
                                    }
                                    if ("password".equals(type)) {
                                        if (SecurityUtil.hasSecurityEnvelope(value)) {
                                            r.setProperty(col, SECURE_VALUE);
                                        } else if (value != null && !value.isEmpty()) {
                                            r.setProperty(col, SECURE_VALUE);
                                        }
                                    }
                                }
                            }
                        }
                        // When sortingField is set, rows are ordered by that field read as an
                        // integer. formatData writes each row's index into the same field on save,
                        // which restores the saved order; values 2, 0, 1 sort to 0, 1, 2. Missing
                        // or non-integer values compare as equal, and since Collections.sort is
                        // stable those rows keep their relative order.
                        if (!(getPropertyString("sortingField") == null || getPropertyString("sortingField").isEmpty())) {
                            String sortField = getPropertyString("sortingField");
                            Collections.sort(rowSet, new Comparator<FormRow>() {
                                @Override
                                public int compare(FormRow row1, FormRow row2) {
                                    String number1 = row1.getProperty(sortField);
                                    String number2 = row2.getProperty(sortField);
                                    if (number1 != null && number2 != null) {
                                        try {
                                            int x = Integer.parseInt(number1);
                                            int y = Integer.parseInt(number2);
                                            return x - y;
                                        } catch (Exception e) {
                                        }
                                    }
                                    return 0;
                                }
                            });
                        }
                    }
                }
            }
            // Keyed by the FormData object, so each FormData instance gets its own resolved rows.
            cachedRowSet.put(formData, rowSet);
        }
        return cachedRowSet.get(formData);
    }

    /**
     * Preprocesses the row data in JSON format by adding temporary file path maps and delete file path maps
     * to each row before further processing. If the element is readonly, the original row JSON is returned without changes.
     *
     * @param rowJson The row data in JSON format.
     * @param formData The form data.
     * @param rowCount The current row count or index for processing.
     * @param headerMap Mapping of header names to their configurations.
     * @return The processed row data in JSON format.
     */
    @Override
    protected String preprocessRowJson(String rowJson, FormData formData, int rowCount, Map<String, Map> headerMap) {
        // Blank input, or an element readonly under isReadonly flag 1, is returned unchanged, with
        // no file path maps added.
        if (rowJson == null || rowJson.trim().isEmpty() || FormUtil.isReadonly(this, formData, 1)) {
            return rowJson;
        }

        // Convert the JSON to a FormRowSet
        FormRowSet rowSet = FormUtil.jsonToFormRowSet(rowJson);
        JSONArray processedArray = new JSONArray();

        // Collect the formula columns
        collectFormulaColumns();

        // Process each row
        for (FormRow row : rowSet) {
            // Convert each row to JSON
            JSONObject jsonObject = new JSONObject(row);

            // Copies the row's temp file path map into a _tempFilePathMap key on the row JSON,
            // each entry as an array. For example, photo -> [a.png] becomes
            // "_tempFilePathMap":{"photo":["a.png"]}.
            if (row.getTempFilePathMap() != null && !row.getTempFilePathMap().isEmpty()) {
                JSONObject tempFilePathMapJson = new JSONObject();
                for (String key : row.getTempFilePathMap().keySet()) {
                    String[] paths = row.getTempFilePathMap().get(key);
                    JSONArray pathsArray = new JSONArray();
                    for (String path : paths) {
                        pathsArray.put(path);
                    }
                    tempFilePathMapJson.put(key, pathsArray);
                }
                jsonObject.put("_tempFilePathMap", tempFilePathMapJson);
            }

            // Add the deleteFilePathMap if exists
            if (row.getDeleteFilePathMap() != null && !row.getDeleteFilePathMap().isEmpty()) {
                JSONObject deleteFilePathMapJson = new JSONObject();
                for (String key : row.getDeleteFilePathMap().keySet()) {
                    String[] paths = row.getDeleteFilePathMap().get(key);
                    JSONArray pathsArray = new JSONArray();
                    for (String path : paths) {
                        pathsArray.put(path);
                    }
                    deleteFilePathMapJson.put(key, pathsArray);
                }
                jsonObject.put("_deleteFilePathMap", deleteFilePathMapJson);
            }

            // Convert back to JSON string
            String jsonRow = jsonObject.toString();

            // Call super method with the new jsonRow
            String processedRow = super.preprocessRowJson(jsonRow, formData, rowCount, headerMap);

            // Convert processed row back to JSONObject and add to array
            JSONObject processedJsonObject = new JSONObject(processedRow);
            processedArray.put(processedJsonObject);

            // Increment row count
            rowCount++;
        }

        // Return the processed rows in JSON format
        return processedArray.toString();
    }

    @Override
    protected boolean isDisabledColumn(String key, Map<String, Map> headerMap) {
        if (headerMap != null && headerMap.containsKey(key) && headerMap.get(key).get("readonly") != null) {
            return "true".equals(headerMap.get(key).get("readonly")) ? true : false;
        }
        return false;
    }

    @Override
    protected boolean hasFormula(String columnId) {
        if(formulaColumns != null && columnId != null && !columnId.isEmpty()) {
            return formulaColumns.contains(columnId);
        }
        return false;
    }

    /**
     * Clears formulaColumns, then adds the value (column id) of each option with a non-empty
     * formula. With no options the list stays empty.
     */
    private void collectFormulaColumns () {
        Collection<Map> columns = (Collection<Map>) getProperty("options");
        formulaColumns.clear();
        if (columns == null) {
            return;
        }
        for (Map row : columns) {
            String formula = (String) row.get("formula");
            if (formula != null && !formula.isEmpty()) {
                formulaColumns.add((String) row.get("value"));
            }
        }
    }

    @Override
    public FormRowSet formatData(FormData formData) {
        this.formData = formData;

        Map<String, Map> headers = getHeaderMap(formData);
        Set<String> encryptedCols = new HashSet<String>();
        Set<String> passwordCols = new HashSet<String>();
        // Splits the headers by formatType into sets of column ids taken from each header's value
        // entry. Each header must define formatType.
        for (Map header : headers.values()) {
            String type = header.get("formatType").toString();
            if ("encrypted".equals(type)) {
                encryptedCols.add(header.get("value").toString());
            } else if ("password".equals(type)) {
                passwordCols.add(header.get("value").toString());
            }
        }
        FormRowSet rowSet = getRows(formData);
        // Marked multi-row, matching the getRows branch that uses multi-row binder data directly.
        rowSet.setMultiRow(true);

        for (int i = 0; i < rowSet.size(); i++) {
            FormRow r = rowSet.get(i);
            r.remove("jsonrow");
            // Every non-null value in an encrypted column is encrypted, including an empty string.
            if (!encryptedCols.isEmpty()) {
                for (String fid : encryptedCols) {
                    String raw = r.getProperty(fid);
                    if (raw != null) {
                        r.setProperty(fid, SecurityUtil.encrypt(raw));
                    }
                }
            }
            // SECURE_VALUE means the password was left untouched, so the value at the same row
            // index in the load binder data is copied back, matched by position. If there is no
            // load data, or the old data has fewer rows than i, the placeholder is kept.
            for (String fid : passwordCols) {
                String val = r.getProperty(fid);
                if (SECURE_VALUE.equals(val)) {
                    FormRowSet oldRows = formData.getLoadBinderData(this);
                    if (oldRows != null && !oldRows.isEmpty()) {
                        if(oldRows.isMultiRow()) {
                            if (i < oldRows.size()) {
                                String oldVal = oldRows.get(i).getProperty(fid);
                                r.setProperty(fid, oldVal != null ? oldVal : "");
                            }
                        } else {
                            // For single-row binder data, the old grid is parsed from the JSON
                            // stored under the element id in row 0, the same layout getRows reads.
                            String oldJson = oldRows.get(0).getProperty(getPropertyString("id"));
                            if (oldJson != null) {
                                FormRowSet oldSet = FormUtil.jsonToFormRowSet(oldJson);
                                if (i < oldSet.size()) {
                                    String oldVal = oldSet.get(i).getProperty(fid);
                                    r.setProperty(fid, oldVal != null ? oldVal : "");
                                }
                            }
                        }
                    }
                } else if (val != null && !val.isEmpty()) {
                    r.setProperty(fid, SecurityUtil.encrypt(val));
                } else {
                    r.setProperty(fid, "");
                }
            }

            // Stores the row index as a string, so the third row gets "2", which getRows sorts on
            // when loading.
            if (!(getPropertyString("sortingField") == null || getPropertyString("sortingField").isEmpty())) {
                r.put(getPropertyString("sortingField"), Integer.toString(i));
            }
        }
        return rowSet;
    }

    @Override
    public String formatColumn(String name, Map header, String recordId, String value, String appId, Long appVersion, String contextPath) {
        if (value != null) {
            if(SecurityUtil.hasSecurityEnvelope(value)) {
                value = SecurityUtil.decrypt(value);
            }
            if (optionsMap == null) {
                optionsMap = new HashMap<String, String>();
            }
            if ("autocomplete".equals(header.get("formatType").toString()) ||
                    "dropdown".equals(header.get("formatType").toString())) {
                if (!header.get("format").toString().startsWith("http") && !header.get("format").toString().contains(";")) {
                    Map<String, String> ops = new HashMap();
                    ops.put("formatType", "options");
                    ops.put("format", header.get("format").toString());
                    ops.put("value", header.get("value").toString());
                    getFormOptions(header.get("format").toString(), header.get("value").toString());
                    return super.formatColumn(name, ops, recordId, value, appId, appVersion, contextPath);
                }
            } else if ("image".equals(header.get("formatType").toString())){
                if (recordId != null && !recordId.isEmpty() && value != null && !value.isEmpty()) {
                    String formDefId = header.get("format").toString();
                    // The {{...}} suffix is cut off and the rest trimmed, so format abc {{x}}
                    // gives form id abc.
                    if (formDefId.contains("{{")) {
                        formDefId = formDefId.substring(0, formDefId.indexOf("{{"));
                        formDefId = formDefId.trim();
                    }
                    String encodedFileName = value;

                    try {
                        // Spaces are encoded as %20 instead of +, so my photo.png becomes
                        // my%20photo.png. If encoding throws, the raw name is kept.
                        encodedFileName = URLEncoder.encode(value, "UTF8").replaceAll("\\+", "%20");
                    } catch (UnsupportedEncodingException e) {
                    }

                    // This markup is returned as it is, without the HTML escaping of the
                    // fall-through branch. Its src points at the form download path for this
                    // record's file with a thumbnail suffix.
                    return "<img src=\"" + contextPath + "/web/client/app/" + appId + "/" + appVersion + "/form/download/" + formDefId + "/" + recordId + "/" + encodedFileName + ".thumb.jpg.\" />";
                }
            }
        } else {
            value = "";
        }
        return StringEscapeUtils.escapeHtml(value);
    }
    /**
     * Computes a formatted summary for each header whose enableSummary is "true" and whose
     * summaryType is set. count uses the number of rows, sum and average add the values that parse
     * as doubles, and min and max scan them. Average divides by all rows, including blank or
     * non-numeric ones, so values 4, blank, 8 give 12 / 3 = 4. No rows gives 0 for every type, and
     * an unrecognised type also gives 0.
     */
    public Map<String, String> calculateSummary(List<Map<String, String>> rows, Map<String, Map<String, Object>> headers) {
        Map<String, String> summaryResult = new HashMap<>();

        for (String column : headers.keySet()) {
            Map<String, Object> header = headers.get(column);

            // String.valueOf lets both a Boolean true and the string "true" switch a summary on.
            if ("true".equals(String.valueOf(header.get("enableSummary")))) {
                String summaryType = (String) header.get("summaryType");
                if (summaryType != null && !summaryType.isEmpty()) {
                    double result = 0;
                    if (!rows.isEmpty()) {
                        if ("count".equalsIgnoreCase(summaryType)) {
                            result = rows.size();
                        } else {
                            if ("min".equalsIgnoreCase(summaryType)) {
                                // These start values mean that a min or max with no parseable
                                // value returns Double.MAX_VALUE or its negative.
                                result = Double.MAX_VALUE;
                            } else if ("max".equalsIgnoreCase(summaryType)) {
                                result = -Double.MAX_VALUE;
                            }
                            for (Map<String, String> row : rows) {
                                String value = row.get(column);
                                if (value != null && !value.isEmpty()) {
                                    try {
                                        double parsed = Double.parseDouble(value);
                                        if ("sum".equalsIgnoreCase(summaryType) || "average".equalsIgnoreCase(summaryType)) {
                                            result += parsed;
                                        } else if ("min".equalsIgnoreCase(summaryType) && parsed < result || "max".equalsIgnoreCase(summaryType) && parsed > result) {
                                            result = parsed;
                                        }
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                            }
                            if ("average".equalsIgnoreCase(summaryType)) {
                                result /= rows.size();
                            }
                        }
                    }
                    // Formats the number with the header's roundFloat turned into a string, so a
                    // missing entry is passed as "null".
                    String formattedResult = StringUtil.numberFormat(Double.toString(result), null, null, null, false, String.valueOf(header.get("roundFloat")));
                    summaryResult.put(column, formattedResult);
                }
            }
        }
        return summaryResult;
    }

    @Override
    public void setStoreBinder(FormStoreBinder storeBinder) {
        // Any store binder assignment also sets deleteFiles to "true" before the superclass stores
        // the binder.
        setProperty("deleteFiles", "true");
        super.setStoreBinder(storeBinder);
    }

  /**
   * Generates the URL for the service endpoint used for file handling or loading form data.
   * Includes a nonce to prevent tampering with the parameters.
   *
   * @return The generated service URL
   */
  private String getServiceUrl() {
    // The path names this class, which is how requests to it reach webService through
    // PluginWebSupport.
    String url = WorkflowUtil.getHttpServletRequest().getContextPath()
        + "/web/json/plugin/org.prinevik.plugin.enterprise.SpreadSheetGrid/service";

    AppDefinition appDef = AppUtil.getCurrentAppDefinition();
    String paramName = FormUtil.getElementParameterName(this);
    String formDefIds = getFormulaFormDefIds();

    // The nonce covers the same five values, in the same order, that webService verifies: the
    // class tag, app id, app version, parameter name and formula form ids. Changing any of them,
    // such as editing _formDefIds in the URL, makes verification fail.
    String nonce =
        SecurityUtil.generateNonce(
            new String[] {"SpreadSheetGrid", appDef.getAppId(), appDef.getVersion().toString(), paramName, formDefIds}, 1);
    try {
        // If any encoding step throws, the URL is returned without query parameters, because the
        // += only runs once the whole expression is built.
        url += "?_nonce=" + URLEncoder.encode(nonce, "UTF-8")
            + "&_paramName=" + URLEncoder.encode(paramName, "UTF-8")
            + "&_appId=" + URLEncoder.encode(appDef.getAppId(), "UTF-8")
            + "&_appVersion=" + URLEncoder.encode(appDef.getVersion().toString(), "UTF-8")
            + "&_formDefIds=" + URLEncoder.encode(formDefIds, "UTF-8");
    } catch (Exception e) {
        // ignore
    }
    return url;
  }

    /**
     * Collects the distinct form ids named as the first argument of FORMDATA in any column
     * formula, sorted by the TreeSet and joined with ';'. Formulas FORMDATA("b",x) and
     * FORMDATA('a',y)+FORMDATA("b",z) give "a;b". With no such formulas the result is "". The
     * options may be a Collection or an Object array.
     */
    protected String getFormulaFormDefIds() {
        Set<String> formDefIds = new TreeSet<String>();
        Object optionProperty = getProperty("options");
        if (optionProperty != null) {
            Object[] options = optionProperty instanceof Collection
                    ? ((Collection) optionProperty).toArray(new Object[0])
                    : (Object[]) optionProperty;

            for (Object opt : options) {
                Object formula = ((Map) opt).get("formula");
                if (formula != null && !formula.toString().isEmpty()) {
                    Matcher matcher = FORMULA_FORM_PATTERN.matcher(formula.toString());
                    while (matcher.find()) {
                        String formDefId = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                        // Empty quoted ids such as FORMDATA("") are skipped.
                        if (!formDefId.isEmpty()) formDefIds.add(formDefId);
                    }
                }
            }
        }
        return String.join(";", formDefIds);
    }



  /**
   * Performs self-validation on the form data.
   * Calls super.selfValidate() and then checks each row against the
   * regex validators configured on the columns.
   */
  @Override
  public Boolean selfValidate(FormData formData) {
    Boolean valid = super.selfValidate(formData);
    FormRowSet rowSet = getRows(formData);
    String id = FormUtil.getElementParameterName(this);
    // Regex checks run only when the inherited validation passed and there are rows. The first
    // failing cell adds one element-level error and stops.
    if(valid && !rowSet.isEmpty()){
    Map<String, String > validators = new HashMap<String,String>();
      Map<String,Map> headers = getHeaderMap(formData);
      for(String key : headers.keySet()){
        Map h = headers.get(key);
        // Every header must carry a regexValidator entry, because toString is called on it. An
        // empty pattern means that column is not checked.
        if(!h.get("regexValidator").toString().isEmpty()){
          validators.put(key, h.get("regexValidator").toString());
        }
      }
      if(!validators.isEmpty()){
        for (FormRow r : rowSet) {
          for(String key : validators.keySet()){
            // Missing cells are checked as "", and String.matches must match the whole value.
            // Pattern \d+ rejects 12a and also rejects an empty cell.
            String value = r.getProperty(key, "");
            String pattern = validators.get(key);
            boolean match = value.matches(pattern);
            if (!match) {
              valid = false;
              formData.addFormError(id, ResourceBundleUtil.getMessage("form.spreadsheet.invalid.error"));
              return valid;
            }
          }
        }
      }
    }
    return valid;
  }

  /**
   * Serves the client calls made through the URL from getServiceUrl; a nonce that fails
   * verification gets 403. _a=upload with POST stores a multipart file and replies with JSON,
   * while upload with any other method streams the file at _path. _a=loadFormData with POST
   * returns a record's JSON for a form listed in _formDefIds. Any other request gets 204.
   */
  public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    final String nonce = request.getParameter("_nonce");
    String paramName = request.getParameter("_paramName");
    String appId = request.getParameter("_appId");
    String appVersion = request.getParameter("_appVersion");
    String formDefIds = request.getParameter("_formDefIds");
    // A missing _formDefIds counts as "", matching what getFormulaFormDefIds returns when no
    // formula uses FORMDATA.
    if (formDefIds == null) {
        formDefIds = "";
    }

    if(SecurityUtil.verifyNonce(nonce, new String[]{"SpreadSheetGrid", appId, appVersion, paramName, formDefIds})){

      if ("upload".equals(request.getParameter("_a"))) {
        String filePath = request.getParameter("_path");
        if ("POST".equalsIgnoreCase(request.getMethod())) {
          try {
            JSONObject obj = new JSONObject();
            try {
              String path = null;
              // Reads the part named fileUpload. The last path segment of the stored file is
              // returned as newFilename next to the full path and the original name.
              MultipartFile file = FileStore.getFile("fileUpload");
              if (file != null && file.getOriginalFilename() != null && !file.getOriginalFilename().isEmpty()) {
                path = FileManager.storeFile(file);
                obj.put("path", path);
                obj.put("filename", file.getOriginalFilename());
                obj.put("newFilename", path.substring(path.lastIndexOf(File.separator) + 1));
              }

              // For images, a thumbnail is made using _width and _height when they parse as
              // integers, and FileManager.THUMBNAIL_SIZE otherwise. The original's size and
              // width/height ratio are added when ImageIO can read it; 800x400 gives ratio 2.0.
              if (path != null && "image".equals(request.getParameter("_type"))) {
                int height = FileManager.THUMBNAIL_SIZE;
                int width = FileManager.THUMBNAIL_SIZE;

                try {
                  height = Integer.parseInt(request.getParameter("_height"));
                } catch (Exception e){}
                try {
                  width = Integer.parseInt(request.getParameter("_width"));
                } catch (Exception e){}

                FileManager.createThumbnail(path, width, height);

                try {
                  File imageFile = FileManager.getFileByPath(path);
                  if (imageFile != null && imageFile.exists()) {
                    BufferedImage img = ImageIO.read(imageFile);
                    if (img != null) {
                      obj.put("width", img.getWidth());
                      obj.put("height", img.getHeight());
                      obj.put("ratio", (double) img.getWidth() / (double) img.getHeight());
                    }
                  }
                } catch (Exception eTh) {
                }
              }
              
              Collection<String> errorList = FileStore.getFileErrorList();
              // A size-limit error is reported only when the error list contains this element's
              // parameter name.
              if (errorList != null && !errorList.isEmpty() && errorList.contains(paramName)) {
                obj.put("error", ResourceBundleUtil.getMessage("general.error.fileSizeTooLarge", new Object[]{Integer.valueOf(FileStore.getFileSizeLimit())}));
              }
            } catch (Exception e) {
              obj.put("error", e.getLocalizedMessage());
            } finally {
              // Cleared in finally, so it runs whether or not storing succeeded.
              FileStore.clear();
            }
            // The JSON is written even when it holds only an error. Failures while writing are
            // swallowed.
            obj.write(response.getWriter());
          } catch (Exception e) {
          }
        } else {
          if (filePath != null && !filePath.isEmpty()) {
              // The path is normalised through SecurityUtil before lookup, and a null file gives
              // 404.
              filePath = SecurityUtil.normalizedFileName(filePath);
              File file = FileManager.getFileByPath(filePath);
            if (file == null) {
              response.sendError(HttpServletResponse.SC_NOT_FOUND);
              return;
            }
            ServletOutputStream stream = response.getOutputStream();

            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // Copies the file in 64 KB chunks. The content type comes from the servlet context's
            // mime mapping for the file name and is left unset when unknown.
            byte[] bbuf = new byte[65536];

            try {
              String contentType = request.getSession().getServletContext().getMimeType(file.getName());
              if (contentType != null) {
                response.setContentType(contentType);
              }

              int length = 0;
              while ((in != null) && ((length = in.read(bbuf)) != -1)) {
                stream.write(bbuf, 0, length);
              }
            } catch (Exception e) {
            } finally {
              in.close();
              stream.flush();
              stream.close();
            }
          }
        }
      } else if ("loadFormData".equals(request.getParameter("_a")) && "POST".equalsIgnoreCase(request.getMethod())) {
        try {
          String formDefId = request.getParameter("_formDefId");
          String primaryKey = request.getParameter("_primaryKey");
          if (formDefId != null && !formDefId.isEmpty() &&
                  Arrays.asList(formDefIds.split(";")).contains(formDefId)) {
            // A null or empty result is sent as "{}". Any exception in this branch ends in 204.
            String result = FormUtil.loadFormDataJson(appId, appVersion, formDefId, primaryKey, false, false, true, null);
            if (result == null || result.isEmpty()) {
                result = "{}";
            }
            response.getWriter().write(result);
            return;
          } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
          }
        } catch (Exception e) {
          response.sendError(HttpServletResponse.SC_NO_CONTENT);
          return;
        }
      } else {
        response.sendError(HttpServletResponse.SC_NO_CONTENT);
      }
    } else {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

    @Override
    public Set<String> getOfflineStaticResources() {
        Set<String> urls = new HashSet<String>();

        String contextPath = AppUtil.getRequestContextPath();
        urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.SpreadSheetGrid/js/handsontable/handsontable.full.min.css");

        urls.add(contextPath + "/wro/spreadsheet.min.js");

        return urls;
    }

    /**
     * Returns a NOT_SUPPORTED warning with the pwa.AjaxOptionsNotSupported message as soon as one
     * column meets three conditions. It must be a dropdown or autocomplete column, backed by a
     * bare form id, whose element supports AJAX options. Otherwise it returns null.
     */
    public Map<PwaOfflineValidation.WARNING_TYPE, String[]> validation() {
        Object optionProperty = getProperty("options");
        if (optionProperty != null) {
            Object[] options = null;
            if (optionProperty instanceof Collection) {
                options = ((ArrayList<Object>)optionProperty).toArray(new Object[0]);
            } else {
                options = (Object[]) optionProperty;
            }

            for (Object opt:options) {
                Map optMap = (Map)opt;
                if (("autocomplete".equals(optMap.get("formatType").toString()) ||
                        "dropdown".equals(optMap.get("formatType").toString())) && !optMap.get("format").toString().startsWith("http") && !optMap.get("format").toString().contains(";")) {
                    String formDefId = optMap.get("format").toString();
                    String extraSetting = "";
                    // The same {{...}} split as in getSettings, so only the bare form id is looked
                    // up.
                    if (formDefId.contains("{{") && formDefId.contains("}}")) {
                        extraSetting = formDefId.substring(formDefId.indexOf("{{"));
                        formDefId = formDefId.substring(0, formDefId.indexOf("{{"));
                    }
                    FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
                    FormService formService = (FormService)AppUtil.getApplicationContext().getBean("formService");
                    // Shares the optionFormsJson cache and the same JSON processing with
                    // getSettings, so a form loaded by either is reused by the other.
                    String formJson = optionFormsJson.get(formDefId);
                    if (formJson == null) {
                        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                        if (appDef != null) {
                            FormDefinition formDef = formDefinitionDao.loadById(formDefId, appDef);
                            if (formDef != null) {
                                String json = formDef.getJson();
                                formJson = AppUtil.processHashVariable(json, null, "json", null);
                                formJson = formJson.replaceAll("\\\"\\{\\}\\\"", "{}");
                                optionFormsJson.put(formDefId, formJson);
                            }
                        }
                    }
                    if (formJson != null) {
                        // A new, empty FormData is passed to the AJAX-support check.
                        FormData formData = new FormData();
                        Element element = FormUtil.findAndParseElement(formJson, optMap.get("value").toString());
                        if (element != null) {
                            if (FormUtil.isAjaxOptionsSupported(element, formData)) {
                                Map<PwaOfflineValidation.WARNING_TYPE, String[]> warning = new HashMap<PwaOfflineValidation.WARNING_TYPE, String[]>();
                                warning.put(PwaOfflineValidation.WARNING_TYPE.NOT_SUPPORTED, new String[]{ResourceBundleUtil.getMessage("pwa.AjaxOptionsNotSupported")});
                                return warning;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
