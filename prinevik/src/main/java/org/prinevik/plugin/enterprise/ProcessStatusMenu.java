/*
 * Renders a userview page showing the workflow processes linked to one record, along with their
 * activities. For each process link of the configured recordId, it loads the process from the
 * running engine or, failing that, rebuilds it from audit-trail report data. It then gathers the
 * package XPDL and the activity list into a JSON array, turning user ids into names when
 * usernameFormat asks for it. The process and activity objects collected along the way feed
 * checkPermission, which decides from viewPermission whether the data, XPDLs and label messages
 * enter the FreeMarker model. Both the template and the offline cache URLs switch between graph
 * and list form depending on whether the layout property is empty.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jgit.util.StringUtils;
import org.prinevik.apps.app.dao.MessageDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.Message;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.TimeZoneUtil;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.report.model.ReportWorkflowActivityInstance;
import org.prinevik.report.model.ReportWorkflowProcessInstance;
import org.prinevik.report.service.ReportManager;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.WorkflowProcessLink;
import org.prinevik.workflow.model.dao.WorkflowProcessLinkDao;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Keeps no fields of its own; each render rebuilds everything from the configured properties and
 * the beans fetched from the application context.
 */
public class ProcessStatusMenu extends UserviewMenu {

    public String getName() {
        return "Process Status";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Process status chart which shown the completed and current acivities.";
    }

    public String getLabel() {
        return "Process Status";
    }

    /**
     * Returns the runtime class name, so a subclass reports itself; getRenderPage and
     * getPropertyOptions also resolve plugin resources through this.getClass().
     */
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    public String getCategory() {
        return "Enterprise";
    }

    public String getIcon() {
        return "<i class=\"fas fa-chalkboard-teacher\"></i>";
    }

    /**
     * Always starts the model with the request parameters and this element. Process data is added
     * only when recordId is set and checkPermission passes. The result is the rendered template as
     * a string.
     */
    public String getRenderPage() {
        Map model = new HashMap();
        model.put("request", getRequestParameters());
        model.put("element", this);

        String additionalInfo = getPropertyString("additionalInfo");
        String usernameFormat = getPropertyString("usernameFormat");
        String customInfoTemplate = getPropertyString("customInfo");
        JSONArray data = new JSONArray();
        // processXpdl maps "packageId__version" to XPDL text. The processes and processActivities
        // lists exist only to feed checkPermission after the loop.
        Map<String, String> processXpdl = new HashMap<String, String>();
        Collection<WorkflowProcess> processes = new ArrayList();
        Collection<WorkflowActivity> processActivities = new ArrayList();

        String recordId = getPropertyString("recordId");
        // With no recordId, the template is still rendered, but from a model that holds only
        // request and element.
        if (recordId != null && !recordId.isEmpty()) {
            final ApplicationContext ac = AppUtil.getApplicationContext();
            AppService appService = (AppService) ac.getBean("appService");
            WorkflowManager wm = (WorkflowManager) ac.getBean("workflowManager");
            ReportManager reportManager = (ReportManager) ac.getBean("reportManager");

            WorkflowProcessLinkDao dao = (WorkflowProcessLinkDao) ac.getBean("workflowProcessLinkDao");
            // The loop body sits in a try, so an exception while handling one link drops that
            // link's JSON entry and moves on; entries already appended to data are kept.
            Collection<WorkflowProcessLink> processLinks = dao.getLinks(recordId);
            for (WorkflowProcessLink processLink : processLinks) {
                try {
                    boolean isAuditTrailData = false;
                    // A live process is recognised by a non-null result with a non-null id; its
                    // start and finish times are then copied from getRunningProcessInfo onto this
                    // object.
                    WorkflowProcess process = wm.getRunningProcessById(processLink.getProcessId());
                    if (process != null && process.getId() != null) {
                        WorkflowProcess pInfo = wm.getRunningProcessInfo(processLink.getProcessId());
                        process.setStartedTime(pInfo.getStartedTime());
                        process.setFinishTime(pInfo.getFinishTime());
                    } else {
                        // fall back to the audit trail report data
                        process = getProcessInfo(reportManager, processLink.getProcessId());
                        if (process != null) {
                            isAuditTrailData = true;
                        }
                    }

                    // If neither the engine nor the report holds the process, the link is skipped
                    // and leaves no entry in data.
                    if (process != null && process.getId() != null) {
                        // Each entry in data has three keys: link (process, parent and origin
                        // ids), process, and activities.
                        JSONObject dataObj = new JSONObject();
                        JSONObject linkObj = new JSONObject();
                        linkObj.put("processId", processLink.getProcessId());
                        linkObj.put("parentId", processLink.getParentProcessId());
                        linkObj.put("originId", processLink.getOriginProcessId());
                        dataObj.put("link", linkObj);

                        JSONObject processObj = new JSONObject();
                        // The id is stored without its version suffix; the version goes into its
                        // own key.
                        processObj.put("id", process.getIdWithoutVersion());
                        processObj.put("instanceId", process.getInstanceId());
                        processObj.put("name", process.getName());
                        processObj.put("packageId", process.getPackageId());
                        processObj.put("version", process.getVersion());
                        processObj.put("state", process.getState());
                        String requesterId = process.getRequesterId();
                        // Only the values "name" and "combine" convert the requester; any other
                        // value keeps the raw account id.
                        if ("name".equals(usernameFormat) || "combine".equals(usernameFormat)) {
                            requesterId = getUserName(requesterId, usernameFormat);
                        }
                        processObj.put("requesterId", requesterId); //by deafult shows the user account
                        processObj.put("createdTime", TimeZoneUtil.convertToTimeZone(process.getStartedTime(), null, AppUtil.getAppDateFormat()));
                        processObj.put("finishedTime", TimeZoneUtil.convertToTimeZone(process.getFinishTime(), null, AppUtil.getAppDateFormat()));
                        dataObj.put("process", processObj);

                        // The process is added before the XPDL and activity steps. An exception
                        // later in this iteration therefore still leaves it in the permission
                        // check, even though its JSON entry is dropped.
                        processes.add(process);

                        // The package content for the process's own version is tried first.
                        byte[] xpdlBytes = wm.getPackageContent(process.getPackageId(), process.getVersion());
                        if (xpdlBytes == null) {
                            try {
                                // The package id doubles as the app id here. The fallback takes
                                // the version of the published app's cached package, while the map
                                // key below still uses the process version: process version 2 with
                                // published version 5 stores version 5's XPDL under "pkg__2".
                                AppDefinition procApp = appService.getPublishedAppDefinition(process.getPackageId());
                                if (procApp != null) {
                                    xpdlBytes = wm.getPackageContent(process.getPackageId(), procApp.getCachedPackageDefinition().getVersion().toString());
                                }
                            } finally {
                                // Sits in finally so the reset happens whether or not the
                                // published-app lookup throws.
                                AppUtil.resetAppDefinition();
                            }
                        }
                        if (xpdlBytes != null) {
                            String xpdl = null;
                            try {
                                // The bytes are decoded as UTF-8 and then run through
                                // hash-variable processing in "xml" mode. If decoding throws, xpdl
                                // stays null, and that null is still put into the map.
                                xpdl = new String(xpdlBytes, "UTF-8");
                                xpdl = AppUtil.processHashVariable(xpdl, null, "xml", null);
                            } catch (Exception e) {
                            }
                            processXpdl.put(process.getPackageId() + "__" + process.getVersion(), xpdl);
                        }

                        JSONArray activitiesArray = new JSONArray();

                        List<WorkflowActivity> activityList = null;
                        if (isAuditTrailData) {
                            // The audit-trail list comes pre-filled with times, type, performer
                            // and assignees, so no further lookups are needed per activity.
                            activityList = getActivityList(reportManager, process);
                        } else {
                            // Asks the engine for every activity of the process, starting at
                            // offset 0 with Integer.MAX_VALUE as the row count, ordered by
                            // dateCreated.
                            activityList = (List) wm.getActivityList(processLink.getProcessId(), 0, Integer.MAX_VALUE, "dateCreated", false);
                        }
                        if (activityList != null && !activityList.isEmpty()) {
                            for (WorkflowActivity act : activityList) {
                                // act supplies id, definition id, name and state. actInfo supplies
                                // times, type, performer, assignees and due date. For audit trail
                                // data both are the same object.
                                WorkflowActivity actInfo = act;
                                if (!isAuditTrailData) {
                                    actInfo = wm.getRunningActivityInfo(act.getId());
                                }

                                JSONObject actObj = new JSONObject();
                                actObj.put("id", act.getId());
                                actObj.put("activityDefId", act.getActivityDefId());
                                actObj.put("name", act.getName());
                                actObj.put("finishTime", TimeZoneUtil.convertToTimeZone(actInfo.getFinishTime(), null, AppUtil.getAppDateFormat()));
                                actObj.put("createdTime", TimeZoneUtil.convertToTimeZone(actInfo.getCreatedTime(), null, AppUtil.getAppDateFormat()));
                                actObj.put("state", act.getState());
                                actObj.put("type", actInfo.getType());
                                // For subflow activities, the accepted-user value is also emitted
                                // as subflow_instance_id, so that the client can link to the child
                                // process.
                                if ("subflow".equals(actInfo.getType())) {
                                    actObj.put("subflow_instance_id", actInfo.getNameOfAcceptedUser());
                                }

                                String performer = actInfo.getPerformer(); //by deafult shows the user account
                                String acceptedUser = actInfo.getNameOfAcceptedUser(); //by deafult shows the user account
                                String[] originalAssignmentUsers = actInfo.getAssignmentUsers();
                                String[] assignmentUsers;
                                // A null assignee array becomes an empty JSON array; a non-null
                                // one gets a fresh array of the same length to hold the display
                                // names.
                                if (originalAssignmentUsers != null) {
                                    assignmentUsers = new String[originalAssignmentUsers.length];
                                    // The performer and accepted user are converted only inside
                                    // this branch, so an activity with a null assignee array keeps
                                    // their raw account ids even when usernameFormat is "name".
                                    if ("name".equals(usernameFormat) || "combine".equals(usernameFormat)) {
                                        if (originalAssignmentUsers.length > 0) {
                                            for (int i = 0; i < originalAssignmentUsers.length; i++) {
                                                assignmentUsers[i] = getUserName(originalAssignmentUsers[i], usernameFormat);
                                            }
                                        }
                                        if (performer != null && !performer.isEmpty()) {
                                            performer = getUserName(performer, usernameFormat);
                                        }
                                        if (acceptedUser != null && !acceptedUser.isEmpty()) {
                                            // Accepted users are stored separated by ";". For
                                            // example, "u1;u2" becomes each user's display name,
                                            // joined as "Name1, Name2".
                                            String[] acceptedUsers = acceptedUser.split(";");
                                            for (int i = 0; i < acceptedUsers.length; i++) {
                                                acceptedUsers[i] = getUserName(acceptedUsers[i], usernameFormat);
                                            }
                                            acceptedUser = StringUtils.join(Arrays.asList(acceptedUsers), ", ");
                                        }
                                    } else {
                                        // With no name formatting, the freshly allocated copy is
                                        // discarded and the original array is emitted as-is.
                                        assignmentUsers = originalAssignmentUsers;
                                    }
                                    actObj.put("assignmentUsers", assignmentUsers);
                                } else {
                                    actObj.put("assignmentUsers", new String[0]);
                                }
                                actObj.put("performer", performer);
                                actObj.put("acceptedUser", acceptedUser);

                                // additionalInfo is matched by substring, so one string can enable
                                // several extras. The SLA is computed only when a due date exists
                                // and the state does not start with "close". The numeric value
                                // from getServiceLevelValue (created, finish, due) is then mapped
                                // to an indicator.
                                if (additionalInfo.contains("sla") && actInfo.getDue() != null && !act.getState().startsWith("close")) {
                                    double serviceLevelMonitor;
                                    serviceLevelMonitor = wm.getServiceLevelValue(actInfo.getCreatedTime(), actInfo.getFinishTime(), actInfo.getDue());
                                    actObj.put("serviceLevelMonitor", WorkflowUtil.getServiceLevelIndicator(serviceLevelMonitor));
                                }
                                // Unlike the SLA, the due date is shown whatever the activity
                                // state.
                                if (additionalInfo.contains("duedate") && actInfo.getDue() != null) {
                                    actObj.put("duedate", TimeZoneUtil.convertToTimeZone(actInfo.getDue(), null, AppUtil.getAppDateFormat()));
                                }
                                if (additionalInfo.contains("delay") && actInfo.getDelay() != null) {
                                    actObj.put("delay", actInfo.getDelay());
                                }
                                // Custom info needs both the "custom" flag and a non-empty
                                // customInfo template.
                                if (additionalInfo.contains("custom") && !customInfoTemplate.isEmpty()) {
                                    WorkflowAssignment mockAss = null;
                                    // A mock assignment is built only when the template holds hash
                                    // variables; otherwise null is passed and the template is
                                    // processed without assignment context.
                                    if (AppUtil.containsHashVariable(customInfoTemplate)) {
                                        mockAss = new WorkflowAssignment();
                                        mockAss.setProcessId(process.getInstanceId());
                                        mockAss.setProcessName(process.getName());
                                        mockAss.setProcessDefId(process.getId());
                                        mockAss.setProcessVersion(process.getVersion());
                                        mockAss.setProcessRequesterId(process.getRequesterId());
                                        mockAss.setActivityId(act.getId());
                                        mockAss.setActivityDefId(act.getActivityDefId());
                                        mockAss.setActivityName(act.getName());
                                        // The assignee is the raw performer from actInfo, not the
                                        // name-formatted one shown in the JSON.
                                        mockAss.setAssigneeId(actInfo.getPerformer());
                                    }
                                    String customInfo = AppUtil.processHashVariable(customInfoTemplate, mockAss, null, null);
                                    actObj.put("custom", customInfo);
                                }
                                
                                activitiesArray.put(actObj);
                                
                                // actInfo is collected rather than act, so checkPermission sees
                                // the raw accepted-user and assignee values.
                                processActivities.add(actInfo);
                            }
                        }
                        dataObj.put("activities", activitiesArray);

                        data.put(dataObj);
                    }
                } catch (Exception e) {
                }
            }
            
            // Permission is checked once, after every link is processed. On denial, the model
            // lacks xpdls, data and pmessages, but the template is still rendered.
            if (checkPermission(processes, processActivities)) {
                model.put("xpdls", processXpdl);
                model.put("data", data);
                
                MessageDao messageDao = (MessageDao) AppUtil.getApplicationContext().getBean("messageDao");
                // Loads the messages whose keys start with "plabel." for the app locale and
                // current app definition, for use by the template.
                Collection<Message> message = messageDao.getMessageList("plabel.", AppUtil.getAppLocale(), AppUtil.getCurrentAppDefinition(), null, null, null, null);
                model.put("pmessages", message);
            }
        }

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        // An empty layout selects "/templates/processStatus.ftl"; any other value selects
        // "/templates/processStatus_list.ftl".
        return pluginManager.getPluginFreeMarkerTemplate(model, this.getClass().getName(), "/templates/processStatus" + (getPropertyString("layout").isEmpty() ? "" : "_list") + ".ftl", null);
    }

    /**
     * Builds a WorkflowProcess from the audit-trail report, taking the definition id, name,
     * package id and version from the report's process and package records. The instance id,
     * state, requester and times come from the instance itself. Returns null when the report has
     * no instance for the id.
     */
    protected WorkflowProcess getProcessInfo(ReportManager reportManager, String processId) {
        WorkflowProcess process = null;
        ReportWorkflowProcessInstance ins = reportManager.getReportWorkflowProcessInstance(processId);
        if (ins != null) {
            process = new WorkflowProcess();
            process.setId(ins.getReportWorkflowProcess().getProcessDefId());
            process.setInstanceId(ins.getInstanceId());
            process.setName(ins.getReportWorkflowProcess().getProcessName());
            process.setPackageId(ins.getReportWorkflowProcess().getReportWorkflowPackage().getPackageId());
            process.setVersion(ins.getReportWorkflowProcess().getReportWorkflowPackage().getPackageVersion());
            process.setState(ins.getState());
            process.setRequesterId(ins.getRequester());
            process.setStartedTime(ins.getStartedTime());
            process.setFinishTime(ins.getFinishTime());
        }

        return process;
    }

    /**
     * Queries report activity instances filtered only by the process instance id and converts each
     * one into a WorkflowActivity. A null query result yields an empty list, never null.
     */
    protected List<WorkflowActivity> getActivityList(ReportManager reportManager, WorkflowProcess process) {
        List<WorkflowActivity> actList = new ArrayList();
        Collection<ReportWorkflowActivityInstance> actInsList = reportManager.getReportWorkflowActivityInstanceList(null,
                null,
                null,
                process.getInstanceId(),
                null,
                false,
                null,
                null,
                null,
                null);
        if (actInsList != null) {
            for (ReportWorkflowActivityInstance ins : actInsList) {
                WorkflowActivity act = new WorkflowActivity();
                act.setId(ins.getInstanceId());
                act.setActivityDefId(ins.getReportWorkflowActivity().getActivityDefId());
                act.setName(ins.getReportWorkflowActivity().getActivityName());
                act.setFinishTime(ins.getFinishTime());
                act.setCreatedTime(ins.getCreatedTime());
                act.setState(ins.getState());
                act.setNameOfAcceptedUser(ins.getNameOfAcceptedUser());
                // Report assignees are stored comma-separated, so "u1,u2" becomes ["u1", "u2"]; a
                // null value stays a null array.
                act.setAssignmentUsers(ins.getAssignmentUsers() != null ? ins.getAssignmentUsers().split(",") : null);
                act.setPerformer(ins.getPerformer());
                act.setDue(ins.getDue());
                // The type is inferred from the stored fields. No accepted user means "tool"; an
                // accepted user with null or empty assignees means "subflow"; both present means
                // "normal".
                if (ins.getNameOfAcceptedUser() == null) {
                    act.setType("tool");
                } else if (ins.getAssignmentUsers() == null || ins.getAssignmentUsers().isEmpty()) {
                    act.setType("subflow");
                } else {
                    act.setType("normal");
                }
                actList.add(act);
            }
        }

        return actList;
    }

    /**
     * Anonymous users are always denied. Otherwise, the viewPermission tokens are tried in order
     * and the first one that matches returns true; unknown tokens match nothing, and false is
     * returned when none match.
     */
    protected boolean checkPermission(Collection<WorkflowProcess> processes, Collection<WorkflowActivity> activities) {
        ApplicationContext ac = AppUtil.getApplicationContext();
        WorkflowUserManager wum = (WorkflowUserManager) ac.getBean("workflowUserManager");
        String username = wum.getCurrentUsername();

        if (!wum.isCurrentUserAnonymous()) {
            // A value such as "admin;requester" grants access to administrators and to the
            // requester of any listed process.
            String[] permissions = getPropertyString("viewPermission").split(";");
            for (String p : permissions) {
                if ("all".equals(p)) {
                    return true;
                }

                if ("admin".equals(p)) {
                    if (wum.isCurrentUserInRole("ROLE_ADMIN")) {
                        return true;
                    }
                }

                if ("appCreator".equals(p)) {
                    if (wum.isCurrentUserInRole("ROLE_APP_CREATOR")) {
                        return true;
                    }
                }

                if ("systemManager".equals(p)) {
                    if (wum.isCurrentUserInRole("ROLE_SYSTEM_MANAGER")) {
                        return true;
                    }
                }

                if ("requester".equals(p)) {
                    for (WorkflowProcess process : processes) {
                        // Compares the current username against the raw requester id on the
                        // process object, which name formatting never changes.
                        if (username.equals(process.getRequesterId())) {
                            return true;
                        }
                    }
                } else if ("performers".equals(p)) {
                    for (WorkflowActivity activity : activities) {
                        List<String> performer = new ArrayList();
                        if (activity.getNameOfAcceptedUser() != null && !activity.getNameOfAcceptedUser().isEmpty()) {
                            // This reads the accepted-user value stored on the activity, split on
                            // ";". The name-formatted copy built for display in getRenderPage is
                            // only a local variable and is never used here.
                            performer = Arrays.asList(activity.getNameOfAcceptedUser().split(";"));
                        }
                        if (performer.contains(username)) {
                            return true;
                        }

                        // Assignee entries must equal the username exactly; an empty or null array
                        // grants nothing.
                        if (activity.getAssignmentUsers() != null && activity.getAssignmentUsers().length > 0) {
                            for (String u : activity.getAssignmentUsers()) {
                                if (username.equals(u)) {
                                    return true;
                                }
                            }
                        }
                    }
                } else if ("group".equals(p)) {
                    ExtDirectoryManager directoryManager = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
                    // A null group collection skips this token entirely.
                    Collection<Group> groups = directoryManager.getGroupByUsername(username);
                    if (groups != null) {
                        // groupIds is separated by ";". StringTokenizer skips empty tokens, so
                        // "g1;;g2" checks only g1 and g2 against the user's group ids.
                        StringTokenizer strToken = new StringTokenizer(getPropertyString("groupIds"), ";");
                        while (strToken.hasMoreTokens()) {
                            String groupId = (String) strToken.nextElement();
                            for (Group g : groups) {
                                if (groupId.equals(g.getId())) {
                                    return true;
                                }
                            }
                        }
                    }
                } else if ("department".equals(p)) {
                    // The user's department ids are resolved through a hash variable and split on
                    // ";" into a set; access is granted if any configured departmentIds token is
                    // in that set.
                    String currentUserDept = AppUtil.processHashVariable("#currentUser.department.id#", null, null, null);
                    StringTokenizer strToken = new StringTokenizer(getPropertyString("departmentIds"), ";");
                    HashSet<String> currentUserDepts = new HashSet<String>(Arrays.asList(currentUserDept.split(";")));
                    while (strToken.hasMoreTokens()) {
                        String deptId = (String) strToken.nextElement();
                        if (currentUserDepts.contains(deptId)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isHomePageSupported() {
        return false;
    }

    public String getDecoratedMenu() {
        return null;
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/userview/processStatusMenu.json", null, true, null);
    }

    /**
     * Resolves "#user.<username>.fullName#". With "combine", the name is suffixed, so user1
     * becomes "<full name> (user1)".
     */
    protected String getUserName(String username, String format) {
        String nameHashVariable = "#user." + username + ".fullName#";
        String name = AppUtil.processHashVariable(nameHashVariable, null, null, null);
        // A result still wrapped in "#" is treated as unresolved and replaced by the plain
        // username, whatever the format.
        if (name.startsWith("#") && name.endsWith("#")) {
            name = username;
        } else if ("combine".equals(format)) {
            name += " (" + username + ")";
        }
        return name;
    }

    /**
     * Always returns the two JSON helper scripts under the request context path.
     */
    public Set<String> getOfflineStaticResources() {
        Set<String> urls = new HashSet();

        String contextPath = AppUtil.getRequestContextPath();
        urls.add(contextPath + "/js/JSONError.js");
        urls.add(contextPath + "/js/JSON.js");

        return urls;
    }

    @Override
    public Set<String> getOfflineCacheUrls() {
        // Offline caching applies only when enableOffline equals "true" ignoring case; otherwise
        // null is returned, not an empty set.
        if ("true".equalsIgnoreCase(getPropertyString("enableOffline"))) {
            Set<String> urls = super.getOfflineCacheUrls();

            String contextPath = WorkflowUtil.getHttpServletRequest().getContextPath();
            // These branches mirror the template choice in getRenderPage: an empty layout caches
            // the graph scripts and styles, and any other layout caches only the list script and
            // stylesheet.
            if (getPropertyString("layout").isEmpty()) {
                urls.add(contextPath + "/pbuilder/js/jquery.jsPlumb-1.6.4-min.js");
                urls.add(contextPath + "/pbuilder/js/html2canvas-0.4.1.js");
                urls.add(contextPath + "/pbuilder/js/jquery.plugin.html2canvas.js");
                urls.add(contextPath + "/pbuilder/js/rgbcolor.js");
                urls.add(contextPath + "/pbuilder/js/StackBlur.js");
                urls.add(contextPath + "/pbuilder/js/canvg.js");
                urls.add(contextPath + "/pbuilder/js/jquery.format.js");
                urls.add(contextPath + "/js/jquery/jquery.propertyeditor.js");
                urls.add(contextPath + "/pbuilder/js/undomanager.js");
                urls.add(contextPath + "/pbuilder/js/pbuilder.js");
                urls.add(contextPath + "/js/jquery.qtip/jquery.qtip.min.js");
                urls.add(contextPath + "/js/jquery.qtip/jquery.qtip.min.css");
                urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.ProcessStatusMenu/js/dagre.min.js");
                urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.ProcessStatusMenu/js/processStatus.js");
                urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.ProcessStatusMenu/css/processStatus.css");
            } else {
                urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.ProcessStatusMenu/js/processStatusList.js");
                urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.ProcessStatusMenu/css/processStatus_list.css");
            }
            return urls;
        }
        return null;
    }
}
