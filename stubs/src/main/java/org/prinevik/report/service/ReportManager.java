// Stand-in for the platform core's audit trail report (bean "reportManager"): every process and activity
// instance the workflow engine records, kept in memory after the engine forgets them.
package org.prinevik.report.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.commons.util.PagedList;
import org.prinevik.report.model.ReportWorkflowActivity;
import org.prinevik.report.model.ReportWorkflowActivityInstance;
import org.prinevik.report.model.ReportWorkflowPackage;
import org.prinevik.report.model.ReportWorkflowProcess;
import org.prinevik.report.model.ReportWorkflowProcessInstance;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.WorkflowProcess;

public class ReportManager {

    private final Map<String, ReportWorkflowProcessInstance> processes = Collections.synchronizedMap(new LinkedHashMap<String, ReportWorkflowProcessInstance>());
    private final Map<String, ReportWorkflowActivityInstance> activities = Collections.synchronizedMap(new LinkedHashMap<String, ReportWorkflowActivityInstance>());

    /** Records the process instance as it is now (the engine calls this on every change). */
    public void recordProcess(WorkflowProcess process) {
        ReportWorkflowPackage pkg = new ReportWorkflowPackage();
        pkg.setPackageId(process.getPackageId());
        pkg.setPackageVersion(process.getVersion());
        ReportWorkflowProcess def = new ReportWorkflowProcess();
        def.setProcessDefId(process.getId());
        def.setProcessName(process.getName());
        def.setReportWorkflowPackage(pkg);
        ReportWorkflowProcessInstance ins = new ReportWorkflowProcessInstance();
        ins.setInstanceId(process.getInstanceId());
        ins.setReportWorkflowProcess(def);
        ins.setState(process.getState());
        ins.setRequester(process.getRequesterId());
        ins.setStartedTime(process.getStartedTime());
        ins.setFinishTime(process.getFinishTime());
        processes.put(process.getInstanceId(), ins);
    }

    /** Records the activity instance as it is now, under its recorded process instance. */
    public void recordActivity(WorkflowActivity activity) {
        ReportWorkflowActivity def = new ReportWorkflowActivity();
        def.setActivityDefId(activity.getActivityDefId());
        def.setActivityName(activity.getName());
        ReportWorkflowActivityInstance ins = new ReportWorkflowActivityInstance();
        ins.setInstanceId(activity.getId());
        ins.setReportWorkflowActivity(def);
        ins.setReportWorkflowProcessInstance(processes.get(activity.getProcessId()));
        ins.setState(activity.getState());
        ins.setPerformer(activity.getPerformer());
        ins.setNameOfAcceptedUser(activity.getNameOfAcceptedUser());
        ins.setAssignmentUsers(activity.getAssignmentUsers() != null ? String.join(",", activity.getAssignmentUsers()) : "");
        ins.setCreatedTime(activity.getCreatedTime());
        ins.setFinishTime(activity.getFinishTime());
        ins.setDue(activity.getDue());
        activities.put(activity.getId(), ins);
    }

    /** The recorded process instance, else null. */
    public ReportWorkflowProcessInstance getReportWorkflowProcessInstance(String instanceId) {
        return processes.get(instanceId);
    }

    /** The recorded activity instances matching every filter given (null filters match all), in recorded order, sorted and paged. */
    public Collection<ReportWorkflowActivityInstance> getReportWorkflowActivityInstanceList(String activityDefId, String processDefId, String packageId,
            String processInstanceId, String sort, Boolean desc, Integer start, Integer rows, String state, String performer) {
        Collection<ReportWorkflowActivityInstance> result = new ArrayList<ReportWorkflowActivityInstance>();
        for (ReportWorkflowActivityInstance ins : new ArrayList<ReportWorkflowActivityInstance>(activities.values())) {
            ReportWorkflowProcessInstance p = ins.getReportWorkflowProcessInstance();
            if ((activityDefId == null || activityDefId.equals(ins.getReportWorkflowActivity().getActivityDefId()))
                    && (processDefId == null || (p != null && processDefId.equals(p.getReportWorkflowProcess().getProcessDefId())))
                    && (packageId == null || (p != null && packageId.equals(p.getReportWorkflowProcess().getReportWorkflowPackage().getPackageId())))
                    && (processInstanceId == null || (p != null && processInstanceId.equals(p.getInstanceId())))
                    && (state == null || state.equals(ins.getState()))
                    && (performer == null || performer.equals(ins.getPerformer()))) {
                result.add(ins);
            }
        }
        return new PagedList<ReportWorkflowActivityInstance>(true, result, sort, desc, start, rows, null);
    }
}
