// Stand-in for the platform core's workflow manager: processes, activities and variables kept in memory; each
// process and activity is also recorded in the audit trail (reportManager), which keeps it after the engine forgets it,
// and open assignments are also kept in the platform database, where data list binders join them as WORKFLOW_ASSIGNMENT;
// deployed XPDL packages are kept by package id and version.
package org.prinevik.workflow.model.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.report.service.ReportManager;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcess;
import org.springframework.jdbc.core.JdbcTemplate;

public class WorkflowManager {

    private final Map<String, Map<String, String>> variables = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, WorkflowProcess> processes = Collections.synchronizedMap(new LinkedHashMap<String, WorkflowProcess>());
    private final Map<String, WorkflowActivity> activities = Collections.synchronizedMap(new LinkedHashMap<String, WorkflowActivity>());
    private final Map<String, byte[]> packageContents = new ConcurrentHashMap<String, byte[]>();
    private final ReportManager reportManager;
    private final JdbcTemplate db;
    private volatile boolean assignmentTable;

    public WorkflowManager(ReportManager reportManager, DataSource dataSource) {
        this.reportManager = reportManager;
        this.db = new JdbcTemplate(dataSource);
    }

    /** The table of the open assignments (processId, activityId, username), created when first needed. */
    private String assignmentTable() {
        String table = FormDataDao.FORM_PREFIX_TABLE_NAME + "WORKFLOW_ASSIGNMENT";
        if (!assignmentTable) {
            db.execute("CREATE TABLE IF NOT EXISTS " + table + " (processId VARCHAR(255), activityId VARCHAR(255), username VARCHAR(255))");
            assignmentTable = true;
        }
        return table;
    }

    /** Puts a process instance in the engine (and its audit trail). */
    public void addProcess(WorkflowProcess process) {
        processes.put(process.getInstanceId(), process);
        reportManager.recordProcess(process);
    }

    /** Puts an activity instance of a process (getProcessId) in the engine (and its audit trail). */
    public void addActivity(WorkflowActivity activity) {
        activities.put(activity.getId(), activity);
        reportManager.recordActivity(activity);
        db.update("DELETE FROM " + assignmentTable() + " WHERE activityId = ?", activity.getId());
        if (activity.getState() != null && activity.getState().startsWith("open") && activity.getAssignmentUsers() != null) {
            for (String username : activity.getAssignmentUsers()) {
                db.update("INSERT INTO " + assignmentTable() + " (processId, activityId, username) VALUES (?, ?, ?)", activity.getProcessId(), activity.getId(), username);
            }
        }
    }

    /** The engine forgets the process and its activities; the audit trail keeps them. */
    public void removeProcessInstance(String processId) {
        processes.remove(processId);
        activities.values().removeIf(a -> processId.equals(a.getProcessId()));
        db.update("DELETE FROM " + assignmentTable() + " WHERE processId = ?", processId);
        variables.remove(processId);
    }

    public String getProcessVariable(String processId, String variableId) {
        Map<String, String> vars = variables.get(processId);
        return vars != null ? vars.get(variableId) : null;
    }

    /** Sets a variable through an activity: it is the variable of the activity's process (of the id itself when the activity is unknown). */
    public void activityVariable(String activityId, String variableId, Object value) {
        WorkflowActivity activity = activities.get(activityId);
        String key = activity != null ? activity.getProcessId() : activityId;
        variables.computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>()).put(variableId, String.valueOf(value));
    }

    /** The process instance in the engine, else null. */
    public WorkflowProcess getRunningProcessById(String processId) {
        return processes.get(processId);
    }

    /** The process instance with its limit, delay and time consumed worked out up to its finish (or now). */
    public WorkflowProcess getRunningProcessInfo(String processId) {
        WorkflowProcess process = processes.get(processId);
        if (process != null && process.getStartedTime() != null) {
            Date end = process.getFinishTime() != null ? process.getFinishTime() : new Date();
            long consumed = seconds(process.getStartedTime(), end);
            process.setTimeConsumingFromDateStartedInSeconds(consumed);
            process.setTimeConsumingFromDateStarted(duration(consumed));
            if (process.getDue() != null) {
                process.setLimit(duration(seconds(process.getStartedTime(), process.getDue())));
                long delay = Math.max(0, seconds(process.getDue(), end));
                process.setDelayInSeconds(delay);
                process.setDelay(delay > 0 ? duration(delay) : null);
            }
        }
        return process;
    }

    /** The activity instance with its limit, delay and time consumed worked out up to its finish (or now). */
    public WorkflowActivity getRunningActivityInfo(String activityId) {
        WorkflowActivity activity = activities.get(activityId);
        if (activity != null && activity.getCreatedTime() != null) {
            Date end = activity.getFinishTime() != null ? activity.getFinishTime() : new Date();
            long consumed = seconds(activity.getCreatedTime(), end);
            activity.setTimeConsumingFromDateCreatedInSeconds(consumed);
            activity.setTimeConsumingFromDateCreated(duration(consumed));
            if (activity.getDue() != null) {
                long limit = seconds(activity.getCreatedTime(), activity.getDue());
                activity.setLimitInSeconds(limit);
                activity.setLimit(duration(limit));
                long delay = Math.max(0, seconds(activity.getDue(), end));
                activity.setDelayInSeconds(delay);
                activity.setDelay(delay > 0 ? duration(delay) : null);
            }
        }
        return activity;
    }

    /** The process's activities by creation time (the engine's dateCreated), from start, at most rows. */
    public Collection<WorkflowActivity> getActivityList(String processId, Integer start, Integer rows, String sort, Boolean desc) {
        List<WorkflowActivity> list = new ArrayList<WorkflowActivity>();
        for (WorkflowActivity a : new ArrayList<WorkflowActivity>(activities.values())) {
            if (processId.equals(a.getProcessId())) {
                list.add(a);
            }
        }
        Comparator<WorkflowActivity> byCreated = Comparator.comparing(WorkflowActivity::getCreatedTime, Comparator.nullsFirst(Comparator.naturalOrder()));
        list.sort(Boolean.TRUE.equals(desc) ? byCreated.reversed() : byCreated);
        int from = Math.min(start != null ? start : 0, list.size());
        int to = rows != null ? (int) Math.min((long) from + rows, list.size()) : list.size();
        return new ArrayList<WorkflowActivity>(list.subList(from, to));
    }

    /** The latest activity instance of the definition in the process, else null. */
    public WorkflowActivity getActivityByProcess(String processId, String activityDefId) {
        WorkflowActivity found = null;
        for (WorkflowActivity a : getActivityList(processId, 0, null, "dateCreated", false)) {
            if (activityDefId.equals(a.getActivityDefId())) {
                found = a;
            }
        }
        return found;
    }

    /**
     * The service level of a task: the share (in %) of its allowed time, creation to due, left at its finish
     * (or now); negative when it is overdue.
     */
    public double getServiceLevelValue(Date createdTime, Date finishTime, Date due) {
        Date end = finishTime != null ? finishTime : new Date();
        double allowed = Math.max(1, due.getTime() - createdTime.getTime());
        return (due.getTime() - end.getTime()) * 100 / allowed;
    }

    /** The XPDL of the package version deployed in the engine, else null. */
    public byte[] getPackageContent(String packageId, String version) {
        return packageContents.get(packageId + "#" + version);
    }

    /** The open activities assigned to the current user, of the process definition (id or its last part) when one is given. */
    public Collection<WorkflowAssignment> getAssignmentList(String processDefId) {
        String username = ((WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager")).getCurrentUsername();
        Collection<WorkflowAssignment> result = new ArrayList<WorkflowAssignment>();
        for (WorkflowActivity a : new ArrayList<WorkflowActivity>(activities.values())) {
            WorkflowProcess p = processes.get(a.getProcessId());
            if (p != null && a.getState() != null && a.getState().startsWith("open") && a.getAssignmentUsers() != null
                    && List.of(a.getAssignmentUsers()).contains(username)
                    && (processDefId == null || processDefId.isEmpty() || processDefId.equals(p.getId()) || p.getId().endsWith("#" + processDefId))) {
                WorkflowAssignment assignment = new WorkflowAssignment();
                assignment.setProcessId(p.getInstanceId());
                assignment.setProcessDefId(p.getId());
                assignment.setProcessName(p.getName());
                assignment.setProcessVersion(p.getVersion());
                assignment.setProcessRequesterId(p.getRequesterId());
                assignment.setActivityId(a.getId());
                assignment.setActivityDefId(a.getActivityDefId());
                assignment.setActivityName(a.getName());
                assignment.setAssigneeId(username);
                result.add(assignment);
            }
        }
        return result;
    }

    /** Completes the open activity: it is closed (closed.completed) and finished now, so no one holds it as an assignment any longer. */
    public void assignmentComplete(String activityId) {
        WorkflowActivity activity = activities.get(activityId);
        if (activity != null && activity.getState() != null && activity.getState().startsWith("open")) {
            activity.setState("closed.completed");
            activity.setFinishTime(new Date());
            addActivity(activity);
        }
    }

    /** The number of running processes (state open...) matching the given package, process definition, name, version, record (origin process) and requester; null matches any. */
    public int getRunningProcessSize(String packageId, String processDefId, String processName, String version, String recordId, String requesterId) {
        return countProcesses("open", packageId, processDefId, processName, version, recordId, requesterId);
    }

    /** The number of completed processes (state closed...) matching as getRunningProcessSize does. */
    public int getCompletedProcessSize(String packageId, String processDefId, String processName, String version, String recordId, String requesterId) {
        return countProcesses("closed", packageId, processDefId, processName, version, recordId, requesterId);
    }

    private int countProcesses(String state, String packageId, String processDefId, String processName, String version, String recordId, String requesterId) {
        int count = 0;
        for (WorkflowProcess p : new ArrayList<WorkflowProcess>(processes.values())) {
            if (p.getState() != null && p.getState().startsWith(state)
                    && (packageId == null || packageId.equals(p.getPackageId())) && (processDefId == null || processDefId.equals(p.getId()))
                    && (processName == null || processName.equals(p.getName())) && (version == null || version.equals(p.getVersion()))
                    && (recordId == null || recordId.equals(((org.prinevik.apps.app.service.AppService) AppUtil.getApplicationContext().getBean("appService")).getOriginProcessId(p.getInstanceId())))
                    && (requesterId == null || requesterId.equals(p.getRequesterId()))) {
                count++;
            }
        }
        return count;
    }

    private static long seconds(Date from, Date to) {
        return (to.getTime() - from.getTime()) / 1000;
    }

    /** A span of seconds as days, hours, minutes and seconds, e.g. "1d 2h 5m". */
    private static String duration(long seconds) {
        StringBuilder sb = new StringBuilder();
        long[] parts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] units = {"d", "h", "m", "s"};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != 0) {
                sb.append(sb.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
            }
        }
        return sb.length() > 0 ? sb.toString() : "0s";
    }

    /** The link of a process to the process that started it and to the first process of its chain; null when the process is not linked. */
    public org.prinevik.workflow.model.WorkflowProcessLink getWorkflowProcessLink(String processId) {
        return ((org.prinevik.workflow.model.dao.WorkflowProcessLinkDao) AppUtil.getApplicationContext().getBean("workflowProcessLinkDao")).getWorkflowProcessLink(processId);
    }

    /** Deploys the XPDL as the package's next version (1, 2, ...) and returns that version. */
    public synchronized String processUpload(String packageId, byte[] processDefinitionData) {
        int version = 1;
        while (packageContents.containsKey(packageId + "#" + version)) {
            version++;
        }
        packageContents.put(packageId + "#" + version, processDefinitionData);
        return String.valueOf(version);
    }

    /** The process definitions in the deployed package version's XPDL, with ids packageId#version#processDefId. */
    public Collection<WorkflowProcess> getProcessList(String packageId, String version) {
        Collection<WorkflowProcess> list = new ArrayList<WorkflowProcess>();
        byte[] xpdl = getPackageContent(packageId, version);
        if (xpdl == null) {
            return list;
        }
        try {
            org.w3c.dom.NodeList nodes = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(xpdl)).getElementsByTagName("WorkflowProcess");
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.Element e = (org.w3c.dom.Element) nodes.item(i);
                WorkflowProcess process = new WorkflowProcess();
                process.setId(packageId + "#" + version + "#" + e.getAttribute("Id"));
                process.setName(e.getAttribute("Name"));
                process.setPackageId(packageId);
                process.setVersion(version);
                list.add(process);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Package " + packageId + " version " + version + " cannot be read", e);
        }
        return list;
    }
}
