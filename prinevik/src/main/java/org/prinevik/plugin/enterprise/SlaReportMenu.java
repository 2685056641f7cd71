/*
 * Builds the SLA report page from activity instances read from the report manager, limited to one
 * process definition when processDefId is set. They are grouped by process instance, in the order
 * each instance first appears. For each activity the workflow manager is asked whether the engine
 * still holds it; if so, the state and all three times come from the engine, otherwise from the
 * audit record. Dates use the app date format, the service level is derived from created, finish
 * and due, and the grouped processes are rendered by a FreeMarker template.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.TimeZoneUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.report.model.ReportWorkflowActivityInstance;
import org.prinevik.report.model.ReportWorkflowProcessInstance;
import org.prinevik.report.service.ReportManager;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Userview menu that reports, per process instance, each activity against its service level. The
 * activities come from the audit trail; an activity the workflow engine still holds is read from the
 * engine, so its times are current. An activity without a due date has no service level.
 */
public class SlaReportMenu extends UserviewMenu {

    public String getName() {
        return "SLA Report";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Service level of the activities of each process.";
    }

    public String getLabel() {
        return "SLA Report";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    public String getCategory() {
        return "Enterprise";
    }

    public String getIcon() {
        return "<i class=\"fas fa-stopwatch\"></i>";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/slaReportMenu.json", null, true, null);
    }

    public String getRenderPage() {
        WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        ReportManager reportManager = (ReportManager) AppUtil.getApplicationContext().getBean("reportManager");
        // An empty processDefId is passed on as null instead of as an empty string.
        String processDefId = getPropertyString("processDefId");

        // process instance id -> the process and its activity rows, in audit trail order
        Map<String, Map<String, Object>> processes = new LinkedHashMap<String, Map<String, Object>>();
        Collection<ReportWorkflowActivityInstance> activities = reportManager.getReportWorkflowActivityInstanceList(null, processDefId.isEmpty() ? null : processDefId,
                null, null, null, false, null, null, null, null);
        for (ReportWorkflowActivityInstance activityInstance : activities) {
            ReportWorkflowProcessInstance processInstance = activityInstance.getReportWorkflowProcessInstance();
            // An activity without a process instance is skipped and appears in no group.
            if (processInstance == null) {
                continue;
            }
            Map<String, Object> process = processes.get(processInstance.getInstanceId());
            // The first activity of an instance creates its group and later ones reuse it, so an
            // instance with three audited activities yields one group with three rows.
            if (process == null) {
                process = new HashMap<String, Object>();
                process.put("instanceId", processInstance.getInstanceId());
                process.put("name", processInstance.getReportWorkflowProcess().getProcessName());
                process.put("requester", processInstance.getRequester());
                process.put("activities", new ArrayList<Map<String, String>>());
                processes.put(processInstance.getInstanceId(), process);
            }

            // There is one engine lookup per activity row. The four values below all come from the
            // same source, never mixed between engine and audit record.
            WorkflowActivity running = wm.getRunningActivityInfo(activityInstance.getInstanceId());
            String state = running != null ? running.getState() : activityInstance.getState();
            Date created = running != null ? running.getCreatedTime() : activityInstance.getCreatedTime();
            Date finish = running != null ? running.getFinishTime() : activityInstance.getFinishTime();
            Date due = running != null ? running.getDue() : activityInstance.getDue();

            Map<String, String> row = new HashMap<String, String>();
            // The activity name always comes from the audit record, even when the engine supplies
            // state and times.
            row.put("name", activityInstance.getReportWorkflowActivity().getActivityName());
            row.put("state", state);
            row.put("createdTime", TimeZoneUtil.convertToTimeZone(created, null, AppUtil.getAppDateFormat()));
            row.put("finishTime", TimeZoneUtil.convertToTimeZone(finish, null, AppUtil.getAppDateFormat()));
            row.put("due", TimeZoneUtil.convertToTimeZone(due, null, AppUtil.getAppDateFormat()));
            // The service level needs both due and created. Finish may still be null for a running
            // activity and is passed as it is. Without a due date or a creation time, the cell is
            // an empty string.
            row.put("serviceLevel", (due != null && created != null) ? WorkflowUtil.getServiceLevelIndicator(wm.getServiceLevelValue(created, finish, due)) : "");
            ((Collection<Map<String, String>>) process.get("activities")).add(row);
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("element", this);
        // values() of the LinkedHashMap keeps the first-appearance order for the template.
        model.put("processes", processes.values());
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), "/templates/slaReportMenu.ftl", null);
    }

    @Override
    public boolean isHomePageSupported() {
        return true;
    }

    public String getDecoratedMenu() {
        return null;
    }
}
