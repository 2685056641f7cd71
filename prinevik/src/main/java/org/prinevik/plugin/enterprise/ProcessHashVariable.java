/*
 * Resolves "process"-prefixed hash variables to attributes of a workflow process instance or of
 * one of its activity instances. processHashVariable takes the process instance id from a bracket
 * suffix or from the current assignment and maps the variable name to a getter name. It then
 * fetches the object through getProcess or getActivity, which consult the two instance caches
 * before asking the workflow manager. getValue calls the getter by reflection and turns the result
 * into text, and names in EXTRA_ATTRS need the fuller running-info lookup, cached under keys
 * ending in ":extra".
 */
package org.prinevik.plugin.enterprise;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.TimeZoneUtil;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Extra process hash variable plugin.
 */
public class ProcessHashVariable extends DefaultHashVariablePlugin {

    //caches
    Map<String, WorkflowProcess> processCache = new HashMap<String, WorkflowProcess>();
    /**
     * Together with processCache, this cache only gains entries in this class and never drops
     * them. Its keys are "processId:activityDefId", with ":extra" appended for the running-info
     * form.
     */
    Map<String, WorkflowActivity> activityCache = new HashMap<String, WorkflowActivity>();

    /**
     * Public variable names whose values come from the extended info lookups. processHashVariable
     * checks membership before renaming startedTime and timeConsumingFromDateStarted to their
     * created-based getters.
     */
    static final Collection<String> EXTRA_ATTRS = new ArrayList<String>(
            Arrays.asList("startedTime", "limit", "limitInSeconds",
                    "nameOfAcceptedUser", "status", "assignmentUsers",
                    "performer", "due", "delay", "delayInSeconds",
                    "finishTime", "timeConsumingFromDateStarted", "timeConsumingFromDateStartedInSeconds"));

    /**
     * Returns the attribute as text, or null when no process instance id can be found. For
     * "processName[abc]" the id is abc and the key becomes processName. Without brackets, the id
     * comes from the workflowAssignment property.
     */
    public String processHashVariable(String variableKey) {
        String result = null;
        String processInsId = null;
        WorkflowAssignment wfAssignment = (WorkflowAssignment) getProperty("workflowAssignment");
        //check if it get process info by specify process instance id
        if (variableKey.contains("[") && variableKey.contains("]")) {
            // Only the first "[" and the first "]" count, and anything after the "]" is dropped
            // from the key.
            processInsId = variableKey.substring(variableKey.indexOf("[") + 1, variableKey.indexOf("]"));
            variableKey = variableKey.substring(0, variableKey.indexOf("["));
            // An empty id, or one containing "{", returns null at once and skips every lookup.
            if(processInsId.isEmpty() || processInsId.contains("{")){
                return null;
            }
        } else if (wfAssignment != null) {
            processInsId = wfAssignment.getProcessId();
        }
        // Without brackets and without an assignment, processInsId stays null and the method
        // returns null.
        if (processInsId != null) {
            WorkflowProcess process = null;
            WorkflowActivity act = null;
            //if process.activityInst.xxx
            if (variableKey.startsWith("activityInst.")) {
                variableKey = variableKey.replace("activityInst.", "");
                // The activity definition id is the text up to the first dot, so
                // "activityInst.approve.startedTime" gives actDefId approve and attr startedTime.
                String actDefId = variableKey.substring(0, variableKey.indexOf("."));
                String attr = variableKey.substring(variableKey.indexOf(".") + 1);
                // Aliases are applied before the EXTRA_ATTRS check. performerUser becomes
                // nameOfAcceptedUser and takes the extended lookup, while instanceId becomes id
                // and takes the basic one.
                if("instanceId".equals(attr)){
                    attr = "id";
                }else if("performerUser".equals(attr)){
                    attr = "nameOfAcceptedUser";
                }
                if (EXTRA_ATTRS.contains(attr)) {
                    // Renaming after the check lets EXTRA_ATTRS keep the public names, while the
                    // getter actually read is createdTime or
                    // timeConsumingFromDateCreated(InSeconds).
                    if(attr.equals("startedTime")){
                        attr = "createdTime";
                    }else if(attr.contains("timeConsumingFromDateStarted")){
                        attr = attr.replace("timeConsumingFromDateStarted", "timeConsumingFromDateCreated");
                    }
                    act = this.getActivity(processInsId, actDefId, true);
                    result = getValue(act, attr);
                } else {
                    act = this.getActivity(processInsId, actDefId, false);
                    result = getValue(act, attr);
                }
                // A zero seconds value is shown as an empty string, so a delayInSeconds of 0
                // yields "".
                if(attr.endsWith("InSeconds") && result.equals("0")){
                    result = "";
                }
            } else {
                String attr = variableKey;
                //map the hash variable key to the process attribute name
                if ("processId".equals(variableKey)) {
                    attr = "instanceId";
                } else if("processDefId".equals(variableKey) || "processDefIdWithoutVersion".equals(variableKey) || "appId".equals(variableKey)){
                    attr = "id";
                } else if ("processName".equals(variableKey)) {
                    attr = "name";
                } else if ("processVersion".equals(variableKey)) {
                    attr = "version";
                } else if ("processRequesterId".equals(variableKey)) {
                    attr = "requesterId";
                }

                // Unlike the activity branch, this check uses the original key rather than the
                // mapped attr.
                if (EXTRA_ATTRS.contains(variableKey)) {
                    process = this.getProcess(processInsId, true);
                    result = getValue(process, attr);
                } else {
                    process = this.getProcess(processInsId, false);
                    result = getValue(process, attr);
                }
                
                //derived values: definition id without version, package id, record id
                if("processDefIdWithoutVersion".equals(variableKey)){
                    result = WorkflowUtil.getProcessDefIdWithoutVersion(result);
                }else if("appId".equals(variableKey)){
                    result = WorkflowUtil.getProcessDefPackageId(result);
                }else if("recordId".equals(variableKey)){
                    AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                    result = appService.getOriginProcessId(processInsId);
                }
                
                if(attr.endsWith("InSeconds") && result.equals("0")){
                    result = "";
                }
            }
        }
        return result;
    }

    /**
     * Builds the getter name by upper-casing the first letter, so "createdTime" calls
     * getCreatedTime. WorkflowProcess objects use WorkflowProcess getters, and anything else,
     * including null, uses WorkflowActivity getters. getDeclaredMethod finds only methods declared
     * on that class itself. Null results become "", Dates are converted through TimeZoneUtil,
     * String arrays are joined with ";", and any exception, such as a missing getter or a null
     * object, yields "".
     */
    protected String getValue(Object obj, String attribute) {
        try {
            char firstChar = attribute.charAt(0);
            firstChar = Character.toUpperCase(firstChar);
            attribute = firstChar + attribute.substring(1, attribute.length());
            Method method = null;
            if (obj instanceof WorkflowProcess) {
                method = WorkflowProcess.class.getDeclaredMethod("get" + attribute);
            } else {
                method = WorkflowActivity.class.getDeclaredMethod("get" + attribute);
            }
            Object returnResult = method.invoke(obj);
            if(returnResult == null){
                return "";
            }
            if(returnResult instanceof Date){
                return TimeZoneUtil.convertToTimeZone((Date) returnResult, null, null);
            }else if(returnResult instanceof String[]){
                return StringUtils.join((String[])returnResult, ";");
            }
            return returnResult.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Get the process, cached per process id and info level.
     */
    protected WorkflowProcess getProcess(String processId, boolean extra) {
        // Basic and extended fetches are cached apart, so process p1 can have both "p1" and
        // "p1:extra" entries.
        String key = processId;
        if(extra){
            key += ":extra";
        }
        if (processCache.containsKey(key)) {
            return processCache.get(key);
        }
        // The workflow manager is looked up from the application context only on a cache miss.
        WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        WorkflowProcess process = null;
        if (extra) {
            process = wm.getRunningProcessInfo(processId);
        } else {
            process = wm.getRunningProcessById(processId);
        }
        // A null result is not cached, so a missing process is looked up again on every call.
        if (process != null) {
            processCache.put(key, process);
        }
        return process;
    }

    /**
     * The extended path first resolves the basic activity through this method and its cache to
     * learn its instance id, then fetches running activity info by that id. If the basic activity
     * is missing, it returns null and caches nothing.
     */
    protected WorkflowActivity getActivity(String processId, String activityDefId, boolean extra) {
        String key = processId + ":" + activityDefId;
        if(extra){
            if (activityCache.containsKey(key+((extra ? ":extra" : "")))) {
                return activityCache.get(key+((extra ? ":extra" : "")));
            }
            WorkflowActivity activity = this.getActivity(processId, activityDefId, false);
            if(activity != null){
                WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                WorkflowActivity activityInfo = wm.getRunningActivityInfo(activity.getId());
                if (activityInfo != null) {
                    activityCache.put(key+((extra ? ":extra" : "")), activityInfo);
                }
                return activityInfo;
            }
            return null;
        }
        if (activityCache.containsKey(key)) {
            return activityCache.get(key);
        }

        WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");

        // The basic lookup goes by process instance id and activity definition id, and null
        // results are not cached.
        WorkflowActivity activity = wm.getActivityByProcess(processId, activityDefId);
        if (activity != null) {
            activityCache.put(key, activity);
        }
        return activity;
    }

    public String getName() {
        return "Workflow Process Hash Variable";
    }

    /**
     * Prefix that marks variables for this plugin. The names in availableSyntax carry it, while
     * processHashVariable matches keys without it, such as "activityInst.".
     */
    public String getPrefix() {
        return "process";
    }

    public String getVersion() {
        return "6.0.0";
    }

    public String getDescription() {
        return "";
    }

    public String getLabel() {
        return "Workflow Process Hash Variable";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    public String getPropertyOptions() {
        return "";
    }

    /**
     * Builds a new list on each call. The bracketed forms repeat the others with
     * [PROCESS_INSTANCE_ID] appended, apart from processId, recordId and state.
     */
    public Collection<String> availableSyntax() {
        Collection<String> syntax = new ArrayList<String>();
        syntax.add("process.appId");
        syntax.add("process.processId");
        syntax.add("process.processDefId");
        syntax.add("process.processDefIdWithoutVersion");
        syntax.add("process.processName");
        syntax.add("process.processVersion");
        syntax.add("process.processRequesterId");
        syntax.add("process.recordId");
        syntax.add("process.state");
        syntax.add("process.startedTime");
        syntax.add("process.limit");
        syntax.add("process.due");
        syntax.add("process.delay");
        syntax.add("process.delayInSeconds");
        syntax.add("process.finishTime");
        syntax.add("process.timeConsumingFromDateStarted");
        syntax.add("process.timeConsumingFromDateStartedInSeconds");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.instanceId");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.name");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.status");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.state");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.type");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.startedTime");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.limit");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.limitInSeconds");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.due");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.delay");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.delayInSeconds");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.finishTime");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.timeConsumingFromDateStarted");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.timeConsumingFromDateStartedInSeconds");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.performer");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.performerUser");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.assignmentUsers");
        
        syntax.add("process.appId[PROCESS_INSTANCE_ID]");
        syntax.add("process.processDefId[PROCESS_INSTANCE_ID]");
        syntax.add("process.processDefIdWithoutVersion[PROCESS_INSTANCE_ID]");
        syntax.add("process.processName[PROCESS_INSTANCE_ID]");
        syntax.add("process.processVersion[PROCESS_INSTANCE_ID]");
        syntax.add("process.processRequesterId[PROCESS_INSTANCE_ID]");
        syntax.add("process.startedTime[PROCESS_INSTANCE_ID]");
        syntax.add("process.limit[PROCESS_INSTANCE_ID]");
        syntax.add("process.due[PROCESS_INSTANCE_ID]");
        syntax.add("process.delay[PROCESS_INSTANCE_ID]");
        syntax.add("process.delayInSeconds[PROCESS_INSTANCE_ID]");
        syntax.add("process.finishTime[PROCESS_INSTANCE_ID]");
        syntax.add("process.timeConsumingFromDateStarted[PROCESS_INSTANCE_ID]");
        syntax.add("process.timeConsumingFromDateStartedInSeconds[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.instanceId[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.name[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.status[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.state[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.type[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.startedTime[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.limit[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.limitInSeconds[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.due[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.delay[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.delayInSeconds[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.finishTime[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.timeConsumingFromDateStarted[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.timeConsumingFromDateStartedInSeconds[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.performer[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.performerUser[PROCESS_INSTANCE_ID]");
        syntax.add("process.activityInst.ACTIVITY_DEF_ID.assignmentUsers[PROCESS_INSTANCE_ID]");
        return syntax;
    }

    /**
     * Reads the property assistant definition from the plugin's bundled JSON resource.
     */
    public String getPropertyAssistantDefinition() {
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/assist/processHashVariable.json", null, true, null);
    }
}
