/*
 * Renders one userview page whose content is chosen by the _mode and id request parameters: a form
 * for adding or editing, a delete of posted ids, or the data list. getRenderPage picks the form,
 * loads or stores its record through the app service, and falls back to the list whenever no form
 * HTML was produced. Forms and the data list are looked up by id in the current app definition and
 * built from their JSON. The static getForm and store helpers work from a form id alone.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Userview menu that lists a form's records through a data list (datalistId) and adds, edits and
 * deletes them through the forms: _mode=add shows and stores the add form (addFormId), _mode=edit
 * with an id the edit form (editFormId) filled with that record, and _mode=delete, when
 * list-showDeleteButton is "yes", deletes the posted ids. A form is stored only when posted;
 * afterwards the list is shown again. With edit-readonly "yes" the edit form is shown read-only
 * and stores nothing; list-editLinkLabel, when set, labels the edit links.
 */
public class CrudMenu extends UserviewMenu {

    public String getName() {
        return "CRUD Menu";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "List, add, edit and delete a form's records through a data list and the form.";
    }

    public String getLabel() {
        return "CRUD";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getCategory() {
        return "Enterprise";
    }

    public String getIcon() {
        return "<i class=\"fas fa-table\"></i>";
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/crudMenu.json", null, true, "message/crudMenu");
    }

    public boolean isHomePageSupported() {
        return true;
    }

    /**
     * With rowCount "true" the menu shows its label with the number of the list's records;
     * otherwise, or without a list, the platform's default menu is used.
     */
    public String getDecoratedMenu() {
        // rowCount must be exactly "true"; any other value skips loading the list, and returning
        // null leaves the menu to the platform default.
        DataList dataList = "true".equals(getPropertyString("rowCount")) ? getDataList() : null;
        if (dataList == null || dataList.getBinder() == null) {
            return null;
        }
        // No filters are passed, so the count covers all of the binder's records, not a filtered
        // view.
        int count = dataList.getBinder().getDataTotalRowCount(dataList, dataList.getBinder().getProperties(), new DataListFilterQueryObject[0]);
        return "<a href=\"" + getUrl() + "\" class=\"menu-link default\"><span>" + getPropertyString("label") + "</span> <span class=\"rowCount\">" + count + "</span></a>";
    }

    public String getRenderPage() {
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        // Without a current request nothing counts as posted, so no delete or store can happen.
        boolean posted = request != null && "POST".equalsIgnoreCase(request.getMethod());
        String mode = getRequestParameterString("_mode");
        String id = getRequestParameterString("id");
        String url = getUrl() != null ? getUrl() : "";

        Map model = new HashMap();
        model.put("element", this);
        model.put("url", url);

        String formId = null;
        // The id is dropped in add mode, so no record is loaded and store is called with a null
        // id.
        if ("add".equals(mode) && !getPropertyString("addFormId").isEmpty()) {
            formId = getPropertyString("addFormId");
            id = null;
        } else if ("edit".equals(mode) && !getPropertyString("editFormId").isEmpty() && !id.isEmpty()) {
            formId = getPropertyString("editFormId");
        }
        boolean readonly = "edit".equals(mode) && "yes".equals(getPropertyString("edit-readonly"));
        model.put("readonly", readonly);

        // Delete needs a POST and the list-showDeleteButton option; a GET with _mode=delete falls
        // through to the list because no form id is set for that mode.
        if ("delete".equals(mode) && posted && "yes".equals(getPropertyString("list-showDeleteButton"))) {
            // All values of the id parameter are read, so one post can delete several records;
            // without any, no message is set.
            String[] ids = request.getParameterValues("id");
            if (ids != null && ids.length > 0) {
                delete(ids);
                model.put("message", "deleted");
            }
        } else if (formId != null) {
            Form form = getForm(formId);
            if (form == null) {
                model.put("message", "formNotFound");
            } else if (posted && !readonly) {
                store(form, formId, id, request);
                model.put("message", "saved");
            } else {
                FormData formData = new FormData();
                FormRow row = null;
                if (id != null) {
                    AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                    // The record is loaded by id from the form's data in the current app version;
                    // its stored values are then copied in as request parameter values, so the
                    // form renders them as if they had been posted.
                    FormRowSet rows = getAppService().loadFormData(appDef.getAppId(), appDef.getVersion().toString(), formId, id);
                    row = rows.isEmpty() ? null : rows.get(0);
                    for (String field : row != null ? row.stringPropertyNames() : new ArrayList<String>()) {
                        formData.addRequestParameterValues(field, new String[] {row.getProperty(field)});
                    }
                }
                // An id with no stored record shows a message and the list instead of an empty
                // edit form.
                if (id != null && row == null) {
                    model.put("message", "recordNotFound");
                } else {
                    // The form posts back to the same mode and id; the id is URL-encoded, so for
                    // url /menu, mode edit and id A&1 this gives /menu?_mode=edit&id=A%261.
                    form.setProperty("url", url + "?_mode=" + mode + (id != null ? "&id=" + encode(id) : ""));
                    form.setProperty("readonly", Boolean.toString(readonly));
                    model.put("formId", form.getPropertyString("id"));
                    model.put("formHtml", form.render(formData, false));
                }
            }
        }

        // Reached without formHtml after a delete, a store, a missing form or record, or a request
        // with no usable mode.
        if (!model.containsKey("formHtml")) {
            listModel(model, url);
        }

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), "/templates/crudMenu.ftl", "message/crudMenu");
    }

    /** Puts the list's columns, its rows (the primary key and each column's value) and the action links in the model. */
    private void listModel(Map model, String url) {
        DataList dataList = getDataList();
        if (dataList == null || dataList.getBinder() == null) {
            model.put("error", "listNotFound");
            return;
        }
        // The primary key column supplies each row's id for the edit and delete links.
        String key = dataList.getBinder().getPrimaryKeyColumnName();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object o : dataList.getRows()) {
            Map row = (Map) o;
            Map<String, String> cells = new HashMap<String, String>();
            for (int i = 0; i < dataList.getColumns().length; i++) {
                String name = dataList.getColumns()[i].getName();
                // Each cell is the value under the column's name, as text; a null becomes an empty
                // string.
                cells.put(name, row.get(name) != null ? row.get(name).toString() : "");
            }
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", row.get(key) != null ? row.get(key).toString() : "");
            item.put("cells", cells);
            rows.add(item);
        }
        model.put("columns", dataList.getColumns());
        model.put("rows", rows);
        model.put("showDelete", "yes".equals(getPropertyString("list-showDeleteButton")));
        model.put("deleteUrl", url + "?_mode=delete");
        if (!getPropertyString("addFormId").isEmpty()) {
            model.put("addUrl", url + "?_mode=add");
        }
        if (!getPropertyString("editFormId").isEmpty()) {
            // The URL ends in id= so that a row id can be appended after it.
            model.put("editUrl", url + "?_mode=edit&id=");
            model.put("editLabel", getPropertyString("list-editLinkLabel"));
        }
    }

    /** The data list datalistId of the current app; null when there is none. */
    private DataList getDataList() {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        DatalistDefinitionDao dao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        // Null when there is no current app, no definition with that id, or a definition without
        // JSON.
        DatalistDefinition def = appDef != null ? dao.loadById(getPropertyString("datalistId"), appDef) : null;
        if (def == null || def.getJson() == null) {
            return null;
        }
        DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
        return dataListService.fromJson(def.getJson());
    }

    private static FormDefinition getFormDefinition(String formId) {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        FormDefinitionDao dao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
        // Returns null when there is no current app, without querying the DAO.
        return appDef != null ? dao.loadById(formId, appDef) : null;
    }

    /** The form built from its definition in the current app; null when there is none. */
    static Form getForm(String formId) {
        FormDefinition def = getFormDefinition(formId);
        if (def == null || def.getJson() == null) {
            return null;
        }
        FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
        // The element built from the JSON is cast to Form, so the definition must describe a form.
        return (Form) formService.createElementFromJson(def.getJson());
    }

    /**
     * Stores the posted values of the form's fields as one record: the record id for an edit, a
     * new one for an add. A multi-valued field is kept joined by ";".
     */
    static void store(Form form, String formId, String id, HttpServletRequest request) {
        FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
        // Values come from the request as posted, not from the rendered form data.
        FormData formData = formService.retrieveFormDataFromRequest(new FormData(), request);
        FormRow row = new FormRow();
        Collection<Element> fields = new ArrayList<Element>();
        collectFields(form, fields);
        for (Element field : fields) {
            String[] values = FormUtil.getElementPropertyValues(field, formData);
            // A field whose id equals FormRow.FORM_ROW_ID is skipped, so a posted value cannot
            // replace the record id; a field with no values array is left out.
            if (values != null && !FormRow.FORM_ROW_ID.equals(field.getPropertyString("id"))) {
                // Several values are joined, so values a and b are stored as a;b.
                row.setProperty(field.getPropertyString("id"), String.join(";", values));
            }
        }
        if (id != null) {
            row.setId(id);
        }
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        // The id is passed both on the row and as the primary key argument; for an add it is null.
        getAppService().storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formId, rows, id);
    }

    /** The elements below the element that have an id: the form's fields. */
    private static void collectFields(Element element, Collection<Element> fields) {
        // Walks depth first, each parent before its children; elements without an id are still
        // searched, so fields inside containers are found.
        for (Element child : element.getChildren()) {
            if (!child.getPropertyString("id").isEmpty()) {
                fields.add(child);
            }
            collectFields(child, fields);
        }
    }

    /** Deletes the records from the table of the edit form (else the add form). */
    private void delete(String[] ids) {
        // The edit form's definition gives the table when it is set, else the add form's; without
        // a definition nothing is deleted and no error is raised.
        String formId = !getPropertyString("editFormId").isEmpty() ? getPropertyString("editFormId") : getPropertyString("addFormId");
        FormDefinition def = getFormDefinition(formId);
        if (def != null) {
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
            formDataDao.delete(formId, def.getTableName(), ids);
        }
    }

    private static AppService getAppService() {
        return (AppService) AppUtil.getApplicationContext().getBean("appService");
    }

    private static String encode(String value) {
        // Uses UTF-8 form encoding, so a space becomes + and reserved characters become percent
        // escapes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
