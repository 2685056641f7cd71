/*
 * Generates a complete assignment workflow for the form chosen in the generator. It creates two
 * new form definitions derived from that form, three datalists, a userview category, a deployed
 * process package, and the participant, email, tool and activity-form mappings that connect them.
 * Templates bundled as plugin resources are filled with escaped plugin property values passed as
 * positional arguments, so each argument list must keep the order its template expects. Every
 * generated id starts with the source form id plus an underscore, which is how isDisabled later
 * recognises that the process already exists. After a successful run the instance stays disabled.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.model.PackageActivityPlugin;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.model.PackageParticipant;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.apps.generator.model.GeneratorResult;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Plugin properties drive nearly every name, label and status value. The form id and app
 * definition come from the inherited generator state, so they must be set before
 * getPropertyOptions, isDisabled or generate is called.
 */
public class AssignmentProcessGenerator extends GeneratorPlugin {
    
    /**
     * Set to true only at the end of a successful generate, so later isDisabled calls on the same
     * instance skip the workflow lookup.
     */
    private boolean disabled = false;
    
    @Override
    public String getName() {
        return "Assignment Process Generator";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Used to generate an Assignment Process and its associated forms and mappings";
    }

    @Override
    public String getLabel() {
        return ResourceBundleUtil.getMessage("generator.assignment.process.label");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Builds the property editor definition from a JSON template, then fills in defaults that
     * depend on the current app and the selected form.
     */
    @Override
    public String getPropertyOptions() {
        String options = AppUtil.readPluginResource(this.getClass().getName(), "/properties/generator/assignmentProcessGenerator.json", null, true, null);
        // Substitutes the selected form's metadata into the template before the two literal
        // placeholders below are replaced.
        options = GeneratorUtil.populateFormMeta(options, getFormId(), getAppDefinition());
        
        // get first available userview Id
        options = options.replace("[default_userviewId]", GeneratorUtil.getFirstAvailableUserviewId(getAppDefinition()));
        
        // get form object
        AppDefinition appDef = getAppDefinition();
        // Walks the loaded form to collect the ids of fields preselected as list columns, which
        // become the default for the listColumns property.
        Form form = GeneratorUtil.getFormObject(getFormId(), appDef);
        Collection<String> ids = new ArrayList<String>();
        DatalistGenerator.recursiveFindPreSelectedColumns(form, ids);
        // Joined with semicolons to match the column format generateList builds. For example, ids
        // title and priority become "title;priority", and an empty collection becomes an empty
        // string.
        String idsString = StringUtils.join(ids, ";");
        options = options.replace("[default_selected_columns]", idsString);
        
        return options;
    }

    @Override
    public String getExplanation() {
        // Passes the web context path as the message argument so the explanation text can build
        // links relative to the running application.
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        return ResourceBundleUtil.getMessage("generator.assignment.process.explaination", new String[]{request.getContextPath()});
    }
    
    @Override
    public boolean isDisabled() {
        // Reports true when a process for this form is already deployed in the app's current
        // package version.
        try{
            if(disabled)
                return disabled;

            WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            PackageDefinition packageDef = getAppDefinition().getPackageDefinition(); 
            
            // check if xpdl exist for the processId
            String processId = getFormId() + "_assignment_process";
            // Lists the processes of the app's package at its current version, so a process in an
            // older package version does not count.
            Collection<WorkflowProcess> processList = workflowManager.getProcessList(packageDef.getId(), packageDef.getVersion().toString());
            for(WorkflowProcess process : processList) {
                // The id match uses contains on "#" plus the prefixed id. For form id leave, any
                // process id containing "#leave_assignment_process" disables the generator.
                if(process.getId().contains("#"+processId))
                    return true;
            }

        } catch(Exception e) {}
        // Reached when no matching process was found, or when any step of the lookup threw; either
        // way the answer falls back to the cached flag.
        return disabled;
    }

    @Override
    public GeneratorResult generate() {
        // The single result object returned on both success and failure; the catch block marks it
        // as an error instead of rethrowing.
        GeneratorResult result = new GeneratorResult();
        AppDefinition appDef = getAppDefinition();
        String formId = getFormId();
        
        try {
            
            // All collaborators are looked up by bean name from the application context rather
            // than injected, since the plugin is instantiated outside it.
            WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            AppService appService = (AppService)AppUtil.getApplicationContext().getBean("appService");
            PackageDefinitionDao packageDefinitionDao = (PackageDefinitionDao) AppUtil.getApplicationContext().getBean("packageDefinitionDao");
            FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao)AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            
            // get form definition object
            FormDefinition formDef = formDefinitionDao.loadById(formId, appDef);
            
            // For form id leave, prefix is "leave_" and the process id is
            // "leave_assignment_process". Participants, mappings, links and the isDisabled check
            // all depend on this same value.
            String processId = "assignment_process";
            String prefix = formId + "_";
            String prefixedProcessId = prefix + processId;
            
            // generate forms
            addForm("main", formId, formDef.getTableName(), formDefinitionDao, appDef);
            
            // keep the action table name within 20 characters
            String actionTableName = formDef.getTableName() + "_assp_act";
            // The action form gets its own table, limited to 20 characters. A name that fits with
            // "_assp_act" keeps it, so "orders" becomes "orders_assp_act" (15 characters).
            if (actionTableName.length() > 20) {
                String trimmedTableName = formDef.getTableName();
                String postfix = "_act";
                actionTableName = trimmedTableName + postfix;
                // Otherwise the shorter "_act" suffix is used and the base name loses one
                // character at a time until it fits. "customer_requests" gives
                // "customer_requests_act" (21 characters), which is trimmed once to
                // "customer_request_act" (20).
                while (actionTableName.length() > 20) {
                    trimmedTableName = trimmedTableName.substring(0, trimmedTableName.length() - 1);
                    actionTableName = trimmedTableName + postfix;
                }
            }
            // The main form must be created first because generateList builds each list on
            // formId_assp_main.
            addForm("action", formId, actionTableName, formDefinitionDao, appDef);

            // generate list
            String inboxListId = getPropertyString("inboxListId");
            String mySubmissionListId = getPropertyString("mySubmissionListId");
            String participatedListId = getPropertyString("participatedListId");
            // Each call creates its list only when no list with the configured id exists yet, and
            // throws if creation fails, which ends generate in the catch block.
            generateList("inbox", appDef);
            generateList("mySubmission", appDef);
            generateList("participated", appDef);
            
            // generate userview 
            UserviewDefinition userviewDef = null;
            String json = null;
            String userviewId = getPropertyString("userviewId");
            // An existing userview is reused only when userviewId is set and resolves in this app;
            // otherwise a new one is built from the userviewNew properties.
            if(userviewId != null && !userviewId.isEmpty())
                userviewDef = userviewDefinitionDao.loadById(userviewId, appDef);
            
            String userviewName;
            String userviewDesc;
            // Reusing a userview keeps its name, description and current JSON, so the new category
            // is appended to its existing content.
            if (userviewDef != null) {
                //if userview exist, get name, description and json from it
                userviewName = userviewDef.getName();
                userviewDesc = userviewDef.getDescription();
                json = userviewDef.getJson();
            } else {
                // if userview not exist, generate userview
                userviewId = getPropertyString("userviewNewId");
                // Makes a new userview id unique by appending an ever-increasing counter to the
                // growing id. If "assignment" is taken it becomes "assignment1", and if that is
                // taken too it becomes "assignment12".
                int count = 0;
                while (isExist(userviewId, userviewDefinitionDao)) {
                    userviewId += ++count;
                }
                userviewName = getPropertyString("userviewName");
                userviewDesc = getPropertyString("userviewDesc");
            } 
            // Covers a new userview and also an existing one whose stored JSON is empty, so there
            // is always a document to add the category to.
            if(json == null || json.isEmpty()) {
                json = GeneratorUtil.createNewUserviewJson(userviewId, userviewName, userviewDesc, appDef);
            }
            
            // add userview category
            String category = this.getCategoryJson(prefixedProcessId, inboxListId, mySubmissionListId, participatedListId, formId + "_assp_main");
            json = GeneratorUtil.addCategoryJsonToUserviewJson(category, json);
            
            // update userview
            if(userviewDef != null){
                userviewDef.setJson(json);
                userviewDefinitionDao.update(userviewDef);
            } else {
                userviewDef = new UserviewDefinition();
                userviewDef.setJson(json);
                userviewDef.setId(userviewId);
                userviewDef.setName(userviewName);
                userviewDef.setDescription(userviewDesc);
                userviewDef.setAppDefinition(appDef);
                userviewDefinitionDao.add(userviewDef);
                
                // A final copy is needed so the anonymous callback can reference the app
                // definition.
                final AppDefinition currentAppDef = appDef;
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                // The callback returns null because only the publish side effect matters; the
                // template supplies the transaction boundary around it.
                transactionTemplate.execute(new TransactionCallback() {

                    public Object doInTransaction(TransactionStatus ts) {                                       
                        // publish app since the userview is newly created
                        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                        appService.publishApp(currentAppDef.getId(), currentAppDef.getVersion().toString());

                        return null;
                    }
                });
            }
            
            // deploy process
            PackageDefinition packageDef = GeneratorUtil.deployProcess(appDef, getParticipantsXml(prefix), getProcessXml(prefix));
            
            // set participants mapping
            PackageParticipant ppApplicant = new PackageParticipant();
            // The requester type with value runProcess refers to the same activity id that is
            // mapped to the main form further down; the applicant's head of department uses
            // requesterHod with the same value.
            ppApplicant.setPackageDefinition(packageDef);
            ppApplicant.setProcessDefId(prefixedProcessId);
            ppApplicant.setParticipantId(prefix + "assp_applicant");
            ppApplicant.setType("requester");
            ppApplicant.setValue("runProcess");
            packageDefinitionDao.addAppParticipant(appDef.getId(), appDef.getVersion(), ppApplicant);
            
            PackageParticipant ppApplicantHod = new PackageParticipant();
            ppApplicantHod.setPackageDefinition(packageDef);
            ppApplicantHod.setProcessDefId(prefixedProcessId);
            ppApplicantHod.setParticipantId(prefix + "assp_applicant_hod");
            ppApplicantHod.setType("requesterHod");
            ppApplicantHod.setValue("runProcess");
            packageDefinitionDao.addAppParticipant(appDef.getId(), appDef.getVersion(), ppApplicantHod);
            
            // The assignee is resolved at runtime from the workflow variable named assignee, read
            // as a user.
            PackageParticipant ppAssignee = new PackageParticipant();
            ppAssignee.setPackageDefinition(packageDef);
            ppAssignee.setProcessDefId(prefixedProcessId);
            ppAssignee.setParticipantId(prefix + "assp_assignee");
            ppAssignee.setType("workflowVariable");
            ppAssignee.setValue("assignee,user");
            packageDefinitionDao.addAppParticipant(appDef.getId(), appDef.getVersion(), ppAssignee);
            
            // set email notification mapping
            addEmail("resolved_notification", "assp_applicant", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            // Together with the call just above, this series maps each notification tool activity
            // to an email sent to a prefixed participant. The participant ids used here must match
            // those declared in the participants template.
            addEmail("reopened_notification", "assp_assignee", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("closed_notification", "assp_assignee", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("new_submission_notification", "assp_applicant_hod", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("clarification_needed_notification", "assp_applicant", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("updated_notification", "assp_assignee", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("new_assignment_notification", "assp_assignee", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("assignment_due_notification", "assp_applicant_hod", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("assignment_rejected_notification", "assp_applicant_hod", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("rejected_notification", "assp_applicant", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            
            // add tools
            PackageActivityPlugin ppUpdate = new PackageActivityPlugin();
            // The activity trail update tool presets data on the main form's table with the
            // assignment-due status and a system message, using the same table name as the main
            // form.
            ppUpdate.setPackageDefinition(packageDef);
            ppUpdate.setProcessDefId(prefixedProcessId);
            ppUpdate.setActivityDefId("activity_trail_update");
            ppUpdate.setPluginName("org.prinevik.plugin.enterprise.PresetFormDataTool");
            // The template arguments are positional: form id, escaped due status, escaped message,
            // then table name.
            String updateJson = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/assignmentProcess/update.json", new String[]{formId, StringEscapeUtils.escapeJavaScript(getPropertyString("status_assignment_due")), StringEscapeUtils.escapeJavaScript(getPropertyString("msg_system_activity")), formDef.getTableName()}, true);
            ppUpdate.setPluginProperties(updateJson);
            packageDefinitionDao.addAppActivityPlugin(appDef.getId(), appDef.getVersion(), ppUpdate);
            
            // set form mapping
            addActivityMapping("assign", formId + "_assp_main", packageDef, prefixedProcessId, packageDefinitionDao);
            // Together with the call just above, every listed human activity, including
            // runProcess, uses the same main form. Only the action form is left unmapped, since it
            // is reached through the main form.
            addActivityMapping("resolve", formId + "_assp_main", packageDef, prefixedProcessId, packageDefinitionDao);
            addActivityMapping("clarify", formId + "_assp_main", packageDef, prefixedProcessId, packageDefinitionDao);
            addActivityMapping("verify", formId + "_assp_main", packageDef, prefixedProcessId, packageDefinitionDao);
            addActivityMapping("runProcess", formId + "_assp_main", packageDef, prefixedProcessId, packageDefinitionDao);
            
            // set result
            String editLink = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/console/app/" + appDef.getAppId() + "/" + appDef.getVersion() + "/process/builder#" + prefixedProcessId;
            // The launch link opens the userview at the inbox menu, so it relies on the final
            // userviewId, which may include the counter suffix added above.
            String launchLink = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/userview/" + appDef.getAppId() + "/" + userviewId + "/_/" + getPropertyString("inboxMenuId");
            
            result.setMessage(ResourceBundleUtil.getMessage("generator.assignment.process.msg.success", new String[]{editLink, launchLink}));
            result.setItemId(prefixedProcessId);
            
            // Set only after every step has succeeded, so a failed run leaves the generator
            // available for another attempt.
            disabled = true;

        } catch(Exception e) {
            // Any exception from an earlier step lands here, and records already created before
            // that step are left in place. The caller sees only the generic error message, while
            // the cause is logged.
            result.setError(true);
            result.setMessage(ResourceBundleUtil.getMessage("generator.assignment.process.msg.error"));
            LogUtil.error(getClassName(), e, "Not able to generate Assignemnt Process");
        }
        return result;
    }
    
    /**
     * key selects the property family, for example inbox reads inboxListId and inboxListName. The
     * list is generated on the main form created by generate.
     */
    protected void generateList(String key, AppDefinition appDef) {
        DatalistDefinitionDao listDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        // An existing list with the configured id is kept as it is, so the generator can run when
        // lists were created beforehand.
        if (listDao.loadById(getPropertyString(key+"ListId"), appDef) == null) {
            DatalistGenerator listGenerator = new DatalistGenerator();
            listGenerator.setAppDefinition(appDef);
            listGenerator.setFormId(getFormId() + "_assp_main");
            listGenerator.setProperty("listId", getPropertyString(key+"ListId"));
            listGenerator.setProperty("listName", getPropertyString(key+"ListName"));
            listGenerator.setProperty("filters", "caseNo");
            // Case number and status always surround the user-chosen columns. For listColumns
            // "title;priority" the result is "caseNo;title;priority;status".
            listGenerator.setProperty("columns", "caseNo;" + getProperty("listColumns") + ";status");
            
            // The extra binder properties are a JSON fragment starting with a comma, appended to
            // the binder configuration. mySubmission keeps rows where submittedBy equals the
            // current user, and participated keeps rows whose participants value contains
            // ";(username)".
            if ("mySubmission".equals(key)) {
                listGenerator.setProperty("extraBinderProperties", ", \"filters\": [{ \"join\": \"AND\", \"field\": \"submittedBy\", \"operator\": \"=\", \"value\": \"#currentUser.username#\" }]");
            } else if ("participated".equals(key)) {
                listGenerator.setProperty("extraBinderProperties", ", \"filters\": [{ \"join\": \"AND\", \"field\": \"participants\", \"operator\": \"LIKE\", \"value\": \"%;(#currentUser.username#)%\" }]");
            }
            // A null item id from the list generator is turned into an exception so generate
            // stops.
            String listId = listGenerator.generate().getItemId();
            if (listId == null) {
                throw new RuntimeException("Not able to create list for approval process");
            }
        }
    }
    
    /**
     * Maps one activity of the given process to a form so that activity opens it.
     */
    protected void addActivityMapping (String id, String formId, PackageDefinition packageDef, String prefixedProcessId, PackageDefinitionDao packageDefinitionDao) {
        PackageActivityForm activityForm = new PackageActivityForm();
        activityForm.setPackageDefinition(packageDef);
        activityForm.setProcessDefId(prefixedProcessId);
        activityForm.setActivityDefId(id);
        activityForm.setFormId(formId);
        // SINGLE is the mapping type used throughout, and disabling save-as-draft means the form
        // can only be submitted. The app id and version come from the plugin's own app definition
        // rather than from a parameter.
        activityForm.setType("SINGLE");
        activityForm.setDisableSaveAsDraft(true);
        packageDefinitionDao.addAppActivityForm(getAppDefinition().getId(), getAppDefinition().getVersion(), activityForm);
    }
    
    /**
     * Attaches an email tool to a tool activity. The subject and message come from the properties
     * id_subject and id_message, and the recipient participant is prefix plus to.
     */
    protected void addEmail (String id, String to, String processId, String prefix, PackageDefinition packageDef, AppDefinition appDef, PackageDefinitionDao packageDefinitionDao) {
        PackageActivityPlugin pluginDef = new PackageActivityPlugin();
        pluginDef.setPackageDefinition(packageDef);
        pluginDef.setProcessDefId(processId);
        pluginDef.setActivityDefId(id);
        pluginDef.setPluginName("org.prinevik.apps.app.lib.EmailTool");
        // For id resolved_notification, to assp_applicant and prefix leave_, the recipient is
        // "leave_assp_applicant" and the subject property is "resolved_notification_subject".
        // Subject and message are JavaScript-escaped because they are placed inside JSON strings.
        String emailJson = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/assignmentProcess/email.json", new String[]{prefix + to, StringEscapeUtils.escapeJavaScript(getPropertyString(id + "_subject")), StringEscapeUtils.escapeJavaScript(getPropertyString(id + "_message"))}, true);
        pluginDef.setPluginProperties(emailJson);
        packageDefinitionDao.addAppActivityPlugin(appDef.getId(), appDef.getVersion(), pluginDef);
    }
    
    /**
     * Counts userviews in the current app with exactly this id; any positive count means the id is
     * taken.
     */
    protected boolean isExist(String id, UserviewDefinitionDao userviewDefinitionDao) {
        Long count = userviewDefinitionDao.count("AND id = ?", new String[]{id}, getAppDefinition());
        return count > 0;
    }
    
    /**
     * Builds the userview category JSON with four menus: inbox, start process, my submissions and
     * participated.
     */
    protected String getCategoryJson(String processId, String inboxListId, String mySubmissionListId, String participatedListId, String formId) {
        Collection<String> args = new ArrayList<String>();
        // The arguments are strictly positional: 24 values, five of which are fresh UUIDs, one
        // before each menu group and one for the category itself. Inserting or reordering a value
        // shifts every later placeholder.
        args.add(UuidGenerator.getInstance().getUuid());
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("categoryLabel")));
        args.add(UuidGenerator.getInstance().getUuid());
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("inboxMenuId")));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("inboxMenuLabel")));
        args.add(StringEscapeUtils.escapeJavaScript(inboxListId));
        args.add(StringEscapeUtils.escapeJavaScript(processId));
        args.add(UuidGenerator.getInstance().getUuid());
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("startProcessMenuId")));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("startProcessMenuLabel")));
        args.add(StringEscapeUtils.escapeJavaScript(processId));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("mySubmissionMenuId")));
        args.add(UuidGenerator.getInstance().getUuid());
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("mySubmissionMenuId")));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("mySubmissionMenuLabel")));
        args.add(StringEscapeUtils.escapeJavaScript(mySubmissionListId));
        args.add(StringEscapeUtils.escapeJavaScript(formId));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("viewLabel")));
        args.add(UuidGenerator.getInstance().getUuid());
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("participatedMenuId")));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("participatedMenuLabel")));
        args.add(StringEscapeUtils.escapeJavaScript(participatedListId));
        args.add(StringEscapeUtils.escapeJavaScript(formId));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("viewLabel")));
        
        // Each call produces new UUIDs, so running it twice gives two categories with distinct
        // element ids.
        return AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/assignmentProcess/process_userview.json", args.toArray(new Object[0]), true, null);
    }
    
    /**
     * Creates and saves a form definition from the template named after id. For form leave, id
     * main gives form "leave_assp_main", and id action gives "leave_assp_action".
     */
    protected void addForm(String id, String formId, String tableName, FormDefinitionDao formDefinitionDao, AppDefinition appDef) {
        String fid = formId + "_assp_" + id;
        String fname = getPropertyString("form_" + id + "_name");
        Collection<String> args = new ArrayList<String>();
        
        args.add(StringEscapeUtils.escapeJavaScript(fid));
        args.add(StringEscapeUtils.escapeJavaScript(tableName));
        args.add(StringEscapeUtils.escapeJavaScript(fname));
        
        // Every template gets form id, table name and form name first. Only the main and action
        // templates get their further positional values; any other id gets just those three.
        if ("main".equals(id)) {
            args.add(StringEscapeUtils.escapeJavaScript(fid));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_assp_action")); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_caseNo"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification_needed"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification_needed")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_status"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_new")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_username"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_action"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_remarks"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_date"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("section_activity_trail"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_new")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assigned"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reassigned")));           
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reopened")));
        } else if ("action".equals(id)) {
            // The action template repeats status and field values wherever its sections need them,
            // so the repetitions and their order have to match that template exactly.
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_action")));             
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assigned"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assigned_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_rejected")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_rejected_label")));
            
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_new"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assignment_due"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assignment_rejected")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("section_assignment"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reopened")));
            
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification_needed"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("section_clarification"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_duedate"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_action"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification_needed"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification_needed_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reassigned"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reassigned_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_resolved"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_resolved_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assignment_rejected"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assignment_rejected_label")));           
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assigned")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reassigned")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reopened")));
            
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("section_resolveAssignment")));
            
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_action"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reopened"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reopened_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_closed")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_closed_label")));
            
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_resolved")));
            
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("section_verification"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_new"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_assignTo")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_duedate")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_remarks")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_assignTo")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_duedate")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_remarks"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_new")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assigned"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reassigned"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("field_remarks"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_resolved"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_reopened"))); 
            
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_closed"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_assignment_rejected"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_rejected"))); 
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification_needed")));
        }
        
        // The template name is built from id, for example main_form.json; the arguments are
        // JavaScript-escaped because they land inside JSON.
        String json = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/assignmentProcess/"+id+"_form.json", args.toArray(new String[0]), true);
        // Metadata of the selected source form is substituted into the new form JSON after the
        // positional arguments have been applied.
        json = GeneratorUtil.populateFormMeta(json, getFormId(), getAppDefinition());
        
        FormDefinition form = new FormDefinition();
        form.setAppDefinition(appDef);
        form.setId(fid);
        form.setName(fname);
        form.setTableName(tableName);
        form.setJson(json);
        // The form is added without first checking whether the id exists.
        formDefinitionDao.add(form);
    }
    
    /**
     * Fills the participants template with XML-escaped names for the applicant, the applicant's
     * head of department and the assignee.
     */
    protected String getParticipantsXml(String prefix) {
        Collection<String> args = new ArrayList<String>();
        args.add(StringUtil.escapeString(getPropertyString("par_applicant"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("par_applicantHod"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("par_assignee"), "xml", null));
        
        String xml = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/assignmentProcess/participants.xml", args.toArray(new Object[0]), true, null);
        // The literal "[prefix]" marker (brackets escaped for the regex) becomes the form prefix,
        // giving ids such as leave_assp_applicant that the participant and email mappings depend
        // on.
        xml = xml.replaceAll("\\[prefix\\]", prefix);
        return xml;
    }
    
    /**
     * Builds the process XML: the name, a creation timestamp, activity and tool names, then the
     * status values used in the template's conditions.
     */
    protected String getProcessXml(String prefix) {
        Collection<String> args = new ArrayList<String>();
        args.add(StringEscapeUtils.escapeXml(getPropertyString("processName")));
        // The timestamp uses the server's default time zone in the given pattern, for example
        // 2024-03-05 14:07:09.
        args.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        args.add(StringUtil.escapeString(getPropertyString("act_assign"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("act_resolve"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("act_clarify"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("act_verify"), "xml", null));
        
        args.add(StringUtil.escapeString(getPropertyString("tool_resolved_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_reopened_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_closed_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_new_submission_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_clarification_needed_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_updated_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_new_assignment_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_assignment_due_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_assignment_rejected_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_rejected_notification"), "xml", null));
        args.add(StringUtil.escapeString(getPropertyString("tool_activity_trail_update"), "xml", null));
        
        // Each status is passed twice in a row, escaped once for use inside a regular expression
        // and once for JSON and then XML. Every regex form must stay directly before its text
        // form.
        args.add(StringUtil.escapeString(getPropertyString("status_resolved"), "regex", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_resolved"), "json;xml", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_reopened"), "regex", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_reopened"), "json;xml", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_assigned"), "regex", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_assigned"), "json;xml", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_reassigned"), "regex", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_reassigned"), "json;xml", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_assignment_rejected"), "regex", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_assignment_rejected"), "json;xml", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_rejected"), "regex", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_rejected"), "json;xml", null)); 
        args.add(StringUtil.escapeString(getPropertyString("status_clarification_needed"), "regex", null));
        args.add(StringUtil.escapeString(getPropertyString("status_clarification_needed"), "json;xml", null));
        
        // The same "[prefix]" substitution as in the participants XML, so process, participant and
        // activity ids all share the form prefix.
        String xml = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/assignmentProcess/process.xml", args.toArray(new Object[0]), true, null);
        xml = xml.replaceAll("\\[prefix\\]", prefix);
        return xml;
    }
}
