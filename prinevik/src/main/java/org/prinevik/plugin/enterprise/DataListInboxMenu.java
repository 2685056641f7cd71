/*
 * Builds the whole inbox page in one pass of getRenderPage. It reads and parses the list
 * definition, then gathers the user's assignments of the configured process into a map keyed by
 * process id. If the request names one of those assignments, it is stored and completed on a POST,
 * or rendered as a form otherwise. The binder's inbox rows are then matched against the map to
 * build the listed rows. Everything goes into one model for the FreeMarker template.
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
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.lib.FormRowDataListBinder;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Userview menu that lists the current user's workflow assignments through a data list. The list
 * named by datalistId is read as an inbox, so its form row binder keeps only the records of
 * processes the user has an assignment in; of those, the records with an assignment of the process
 * definition processId are shown, each with a link to its assignment. A list that is missing or
 * not bound to form rows shows no rows. A row's link (_mode=assignment with its activityId) opens
 * the user's assignment: the form of the list's binder (formDefId) with the assignment's record,
 * whose post stores the record and completes the assignment.
 */
public class DataListInboxMenu extends UserviewMenu {

    public String getName() {
        return "Data List Inbox";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Inbox of the current user's assignments shown through a data list.";
    }

    public String getLabel() {
        return "Data List Inbox";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    public String getCategory() {
        return "Enterprise";
    }

    public String getIcon() {
        return "<i class=\"fas fa-inbox\"></i>";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/dataListInboxMenu.json", null, true, null);
    }

    public String getRenderPage() {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("element", this);

        DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        // The definition is looked up in the current app. When no definition has this id, dataList
        // and rows stay out of the model and the template gets only element.
        DatalistDefinition datalistDef = datalistDefinitionDao.loadById(getPropertyString("datalistId"), AppUtil.getCurrentAppDefinition());
        if (datalistDef != null) {
            DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
            // Hash variables in the stored JSON are replaced before it is parsed into the data
            // list.
            DataList dataList = dataListService.fromJson(AppUtil.processHashVariable(datalistDef.getJson(), null, null, null));
            dataList.setInbox(true);

            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            if (dataList.getBinder() instanceof FormRowDataListBinder) {
                FormRowDataListBinder binder = (FormRowDataListBinder) dataList.getBinder();

                // the user's assignments of the process, by their process (record) id
                WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                // Keys are process ids because the binder's primary key values are compared
                // against them below. If two assignments share a process, the later one in the
                // list replaces the earlier.
                Map<String, WorkflowAssignment> assignments = new HashMap<String, WorkflowAssignment>();
                WorkflowAssignment open = null;
                for (WorkflowAssignment assignment : workflowManager.getAssignmentList(getPropertyString("processId"))) {
                    assignments.put(assignment.getProcessId(), assignment);
                    // The request parameters are checked for each assignment, so a form opens only
                    // when _mode is assignment and activityId equals the id of one of the user's
                    // listed assignments. Any other id yields no form.
                    if ("assignment".equals(getRequestParameterString("_mode")) && assignment.getActivityId().equals(getRequestParameterString("activityId"))) {
                        open = assignment;
                    }
                }
                // The form comes from the binder's formDefId, not from the assignment. The record
                // is then loaded and stored with the process id as its primary key.
                Form form = open != null ? CrudMenu.getForm(binder.getPropertyString("formDefId")) : null;
                HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
                if (form != null && request != null && "POST".equalsIgnoreCase(request.getMethod())) {
                    // The posted record is stored under the process id before the assignment is
                    // completed, so if storing throws, assignmentComplete is never reached.
                    CrudMenu.store(form, binder.getPropertyString("formDefId"), open.getProcessId(), request);
                    workflowManager.assignmentComplete(open.getActivityId());
                    // Removing the entry drops the completed record from the rows built below in
                    // this same response. After a POST no form HTML is put in the model.
                    assignments.remove(open.getProcessId());
                } else if (form != null) {
                    FormData formData = new FormData();
                    formData.setPrimaryKeyValue(open.getProcessId());
                    FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
                    formService.loadFormData(form, formData);
                    // The form posts back to this menu with the same mode and activity id, so the
                    // POST reaches the branch above. The id is form-encoded, e.g. "a b" becomes
                    // "a+b". A null menu URL leaves only the query string.
                    form.setProperty("url", (getUrl() != null ? getUrl() : "") + "?_mode=assignment&activityId=" + URLEncoder.encode(open.getActivityId(), StandardCharsets.UTF_8));
                    model.put("formId", form.getPropertyString("id"));
                    model.put("formHtml", form.render(formData, false));
                }

                // An empty filter array is passed, so no request filters narrow the inbox rows.
                Collection data = binder.getInboxData(dataList, binder.getProperties(), new DataListFilterQueryObject[0], null, null, null, null);
                for (Object row : data) {
                    Object id = DataListService.evaluateColumnValueFromRow(row, binder.getPrimaryKeyColumnName());
                    // The primary key is compared as a string. Rows with no key, or with no
                    // assignment left in the map, are skipped; this includes the one just
                    // completed.
                    WorkflowAssignment assignment = (id != null) ? assignments.get(id.toString()) : null;
                    if (assignment != null) {
                        List<String> values = new ArrayList<String>();
                        // Cell values follow the list's column order, with null shown as an empty
                        // string, so each value pairs with a dataList column by index.
                        for (DataListColumn column : dataList.getColumns()) {
                            Object value = DataListService.evaluateColumnValueFromRow(row, column.getName());
                            values.add(value != null ? value.toString() : "");
                        }
                        Map<String, Object> r = new HashMap<String, Object>();
                        r.put("activityId", assignment.getActivityId());
                        r.put("activityName", assignment.getActivityName());
                        r.put("values", values);
                        rows.add(r);
                    }
                }
            }
            // Both entries are set even when the binder does not read form rows, in which case
            // rows is empty.
            model.put("dataList", dataList);
            model.put("rows", rows);
        }

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), "/templates/dataListInboxMenu.ftl", null);
    }

    @Override
    public boolean isHomePageSupported() {
        return true;
    }

    public String getDecoratedMenu() {
        return null;
    }
}
