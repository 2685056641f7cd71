/*
 * Builds a complete approval workflow around one existing form. generate deploys a process
 * definition from XML templates, then registers participant mappings, email and status-update
 * tools and form-to-activity mappings against the returned package, creates three derived forms
 * and adds a menu category to a chosen or new userview. Every generated id is derived from the
 * form id, such as formId_approver_process and formId_approval. The helpers fill ordered argument
 * lists for bundled templates, so argument order must match the template placeholders. isDisabled
 * reports the generator unavailable once that process exists in the package or generate has
 * succeeded on this instance.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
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

public class ApprovalProcessGenerator extends GeneratorPlugin {

    /**
     * Set to true only at the end of a successful generate; once true, isDisabled returns true
     * without querying the workflow engine.
     */
    private boolean disabled = false;
    
    @Override
    public String getName() {
        return "Approval Process Generator";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Used to generate a Approval Process and its associated forms and mappings";
    }

    @Override
    public String getLabel() {
        return ResourceBundleUtil.getMessage("generator.approval.process.label");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // The options template holds placeholders that the following lines fill with form metadata
        // and defaults drawn from the current app, so the property editor opens with a list, a
        // userview and preselected columns.
        String options = AppUtil.readPluginResource(this.getClass().getName(), "/properties/generator/approvalProcessGenerator.json", null, true, null);
        
        options = GeneratorUtil.populateFormMeta(options, getFormId(), getAppDefinition());
        options = options.replace("[default_listId]", GeneratorUtil.getFirstAvailableListIdByFormId(getAppDefinition(), getFormId()));
        options = options.replace("[default_userviewId]", GeneratorUtil.getFirstAvailableUserviewId(getAppDefinition()));
        
        AppDefinition appDef = getAppDefinition();
        Form form = GeneratorUtil.getFormObject(getFormId(), appDef);
        Collection<String> ids = new ArrayList<String>();
        // DatalistGenerator fills ids from the form; they are joined with semicolons, so two ids
        // name and amount become name;amount in place of the default_selected_columns placeholder.
        DatalistGenerator.recursiveFindPreSelectedColumns(form, ids);
        options = options.replace("[default_selected_columns]", StringUtils.join(ids, ";"));
        return options;
    }

    @Override
    public String getExplanation() {
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        // The request's context path is the only argument substituted into the localized
        // explanation message.
        return ResourceBundleUtil.getMessage("generator.approval.process.explaination", new String[]{request.getContextPath()});
    }

    @Override
    public boolean isDisabled() {
        try {
            // The workflow engine is queried only while the flag is false; any failure while
            // reading the package or process list is swallowed and the flag's value is returned
            // instead.
            if (!disabled) {
                WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                PackageDefinition packageDef = getAppDefinition().getPackageDefinition();
                // Must equal the prefixed process id that generate deploys, e.g. form leave gives
                // leave_approver_process.
                String processId = getFormId() + "_approver_process";

                Collection<WorkflowProcess> processList = workflowManager.getProcessList(packageDef.getId(), packageDef.getVersion().toString());
                for (WorkflowProcess p : processList) {
                    // A process whose id contains # followed by this id counts as already
                    // generated, so the generator is not offered again for the same form.
                    if (p.getId().contains("#" + processId)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return disabled;
    }
    
    @Override
    public GeneratorResult generate() {
        GeneratorResult result = new GeneratorResult();

        AppDefinition appDef = getAppDefinition();
        String formId = getFormId();
        
        try {
            // All collaborators are looked up from the Spring application context by bean name; a
            // missing bean throws and ends in the catch below as an error result.
            WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            PackageDefinitionDao packageDefinitionDao = (PackageDefinitionDao) AppUtil.getApplicationContext().getBean("packageDefinitionDao");
            FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");

            // The source form supplies the table name used by the derived forms further down.
            FormDefinition formDef = formDefinitionDao.loadById(formId, appDef);

            String processId = "approver_process";
            String prefix = formId + "_";
            // With form id leave, prefix is leave_ and the process id is leave_approver_process;
            // the same prefix is substituted into both XML templates before deployment, and the
            // package returned by the deployment is what every mapping below is attached to.
            String prefixedProcessId = prefix + processId;
            
            // create process
            PackageDefinition packageDef = GeneratorUtil.deployProcess(appDef, getParticipantsXml(prefix), getProcessXml(prefix));
            
            // create participants
            PackageParticipant applicant = new PackageParticipant();
            // Participant ids combine the form prefix with applicant or approver, and each mapping
            // is stored against the prefixed process id in the current app version.
            applicant.setPackageDefinition(packageDef);
            applicant.setProcessDefId(prefixedProcessId);
            applicant.setParticipantId(prefix + "applicant");
            applicant.setType("requester");
            applicant.setValue("runProcess");
            packageDefinitionDao.addAppParticipant(appDef.getId(), appDef.getVersion(), applicant);
            
            PackageParticipant approver = new PackageParticipant();
            approver.setPackageDefinition(packageDef);
            approver.setProcessDefId(prefixedProcessId);
            approver.setParticipantId(prefix + "approver");
            // Both participant mappings carry runProcess as their value, the same activity id the
            // source form is mapped to below.
            approver.setType("requesterHod");
            approver.setValue("runProcess");
            packageDefinitionDao.addAppParticipant(appDef.getId(), appDef.getVersion(), approver);
            
            // Each email tool is registered under an activity id equal to its name, and its
            // subject and message come from properties named after that id, e.g.
            // email_on_approved_subject.
            addEmail("email_on_received", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("email_on_approved", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            addEmail("email_on_rejected", prefixedProcessId, prefix, packageDef, appDef, packageDefinitionDao);
            
            //add update status tools
            PackageActivityPlugin updateStatus = new PackageActivityPlugin();
            updateStatus.setPackageDefinition(packageDef);
            updateStatus.setProcessDefId(prefixedProcessId);
            updateStatus.setActivityDefId("update_status");
            updateStatus.setPluginName("org.prinevik.plugin.enterprise.FormDataUpdateTool");
            // The tool's properties target the formId_approval form and set its approval_status
            // field from the hash variable #variable.status#; form leave gives formDefId
            // leave_approval.
            updateStatus.setPluginProperties("{\"formDefId\":\"" + formId + "_approval\",\"fields\":[{\"field\":\"approval_status\",\"value\":\"#variable.status#\"}]}");
            packageDefinitionDao.addAppActivityPlugin(appDef.getId(), appDef.getVersion(), updateStatus);
            
            // map user form
            PackageActivityForm runProcessForm = new PackageActivityForm();
            runProcessForm.setPackageDefinition(packageDef);
            runProcessForm.setProcessDefId(prefixedProcessId);
            // The source form itself is shown at runProcess; the approval and clarification
            // activities get derived forms below.
            runProcessForm.setActivityDefId("runProcess");
            runProcessForm.setFormId(formId);
            runProcessForm.setType("SINGLE");
            packageDefinitionDao.addAppActivityForm(appDef.getId(), appDef.getVersion(), runProcessForm);
            
            // create approval form
            String approvalTableName = formDef.getTableName() + "_approval";
            // Derived table names are limited to 20 characters: when tableName_approval is too
            // long, the suffix shrinks to _a and the base name loses one character at a time. For
            // example employee_leave_records (22 chars) first gives employee_leave_records_a (24),
            // and four trims yield employee_leave_rec_a (20).
            if (approvalTableName.length() > 20) {
                String trimmedTableName = formDef.getTableName();
                String postfix = "_a";
                approvalTableName = trimmedTableName + postfix;
                while (approvalTableName.length() > 20) {
                    trimmedTableName = trimmedTableName.substring(0, trimmedTableName.length() - 1);
                    approvalTableName = trimmedTableName + postfix;
                }
            }
            // Only the approval_action form gets the derived table name; the approval and
            // clarification forms are stored on the source form's table.
            addForm("approval_action", formId, approvalTableName, formDefinitionDao, appDef);
            addForm("approval", formId, formDef.getTableName(), formDefinitionDao, appDef);

            // map approval form
            PackageActivityForm approvalProcessForm = new PackageActivityForm();
            approvalProcessForm.setPackageDefinition(packageDef);
            approvalProcessForm.setProcessDefId(prefixedProcessId);
            approvalProcessForm.setActivityDefId("approval");
            // The form id formId_approval matches the id addForm builds from formId and approval
            // just above.
            approvalProcessForm.setFormId(formId + "_approval");
            approvalProcessForm.setType("SINGLE");
            packageDefinitionDao.addAppActivityForm(appDef.getId(), appDef.getVersion(), approvalProcessForm);
            
            // create clarification form
            addForm("clarification", formId, formDef.getTableName(), formDefinitionDao, appDef);

            // map clarification form
            PackageActivityForm clarificationProcessForm = new PackageActivityForm();
            clarificationProcessForm.setPackageDefinition(packageDef);
            clarificationProcessForm.setProcessDefId(prefixedProcessId);
            clarificationProcessForm.setActivityDefId("clarification");
            clarificationProcessForm.setFormId(formId + "_clarification");
            clarificationProcessForm.setType("SINGLE");
            packageDefinitionDao.addAppActivityForm(appDef.getId(), appDef.getVersion(), clarificationProcessForm);
            
            // get user view
            UserviewDefinition userviewDef = null;
            String json = null;
            String userviewName, userviewDesc;
            // An existing userview is reused only when userviewId is set and loads for this app;
            // otherwise the branch below prepares a new one from the userviewNew, userviewName and
            // userviewDesc properties.
            String userviewId = getPropertyString("userviewId");
            if (userviewId != null && !userviewId.isEmpty()) {
                userviewDef = userviewDefinitionDao.loadById(userviewId, appDef);
            }
            
            if (userviewDef != null) {
                userviewName = userviewDef.getName();
                userviewDesc = userviewDef.getDescription();
                json = userviewDef.getJson();
            } else {
                userviewId = getPropertyString("userviewNewId");
                int count = 0;
                // The counter is appended cumulatively, so if inbox and inbox1 both exist the next
                // candidate is inbox12, then inbox123.
                while (isExist(userviewId, userviewDefinitionDao)) { // ensure userviewId is unique
                    count++;
                    userviewId = userviewId + count;
                }
                userviewName = getPropertyString("userviewName");
                userviewDesc = getPropertyString("userviewDesc");
            }            
            // create userview json
            if (json == null || json.isEmpty()) {
                json = GeneratorUtil.createNewUserviewJson(userviewId, userviewName, userviewDesc, appDef);
            }
            // add category to userview
            json = GeneratorUtil.addCategoryJsonToUserviewJson(getCategoryJson(prefixedProcessId), json);
            
            // save userview
            if (userviewDef != null) {
                userviewDef.setJson(json);
                userviewDefinitionDao.update(userviewDef);
            } else {
                userviewDef = new UserviewDefinition();
                userviewDef.setJson(json);
                userviewDef.setId(userviewId);
                userviewDef.setName(userviewName);
                userviewDef.setAppDefinition(appDef);
                userviewDefinitionDao.add(userviewDef);
                
                final AppDefinition currentAppDef = appDef;
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                transactionTemplate.execute(new TransactionCallback() {

                    public Object doInTransaction(TransactionStatus ts) {
                        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                        appService.publishApp(currentAppDef.getId(), currentAppDef.getVersion().toString());
                        return null;
                    }
                });
            }
            
            // The edit link opens the process builder anchored at the process id, and the launch
            // link opens the inbox menu of the saved userview; both become arguments of the
            // success message.
            String editLink = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/console/app/" + appDef.getAppId() + "/" + appDef.getVersion() + "/process/builder#" + prefixedProcessId;
            String launchLink = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/userview/" + appDef.getAppId() + "/" + userviewId + "/_/" + getPropertyString("inboxMenuId");
            
            result.setMessage(ResourceBundleUtil.getMessage("generator.approval.process.msg.success", new String[]{editLink, launchLink}));
            result.setItemId(prefixedProcessId);
            
            // Marks this instance as used so isDisabled returns true from now on.
            disabled = true;
        } catch (Exception e) {
            // Any exception from the steps above becomes an error result with a generic message;
            // the cause goes only to the log, and disabled stays false.
            result.setError(true);
            result.setMessage(ResourceBundleUtil.getMessage("generator.approval.process.msg.error"));
            LogUtil.error(getClassName(), e, "Not able to generate Approval Process");
        }

        return result;
    }
    
    protected boolean isExist(String id, UserviewDefinitionDao userviewDefinitionDao) {
        // Counts userviews with this id inside the current app, passing the id as a bound
        // parameter; any count above zero means taken.
        Long count = userviewDefinitionDao.count("AND id = ?", new String[]{id}, getAppDefinition());
        return (count > 0);
    }
    
    protected String getListId() {
        // A non-empty listId property is returned as is; otherwise a DatalistGenerator is run with
        // the newListId, newListName and newListColumns properties, creating a list on each such
        // call.
        if (getPropertyString("listId") != null && !getPropertyString("listId").isEmpty()) {
            return getPropertyString("listId");
        } else {
            // create list
            DatalistGenerator listGenerator = new DatalistGenerator();
            listGenerator.setAppDefinition(getAppDefinition());
            listGenerator.setFormId(getFormId());
            listGenerator.setProperty("listId", getProperty("newListId"));
            listGenerator.setProperty("listName", getProperty("newListName"));
            listGenerator.setProperty("columns", getProperty("newListColumns"));
            String listId = listGenerator.generate().getItemId();
            // A null item id from the list generator becomes a RuntimeException, which generate
            // catches and reports as an error.
            if (listId != null) {
                return listId;
            } else {
                throw new RuntimeException("Not able to create list for approval process");
            }
        }
    }
    
    protected String getCategoryJson(String processId) {
        // Argument order must match the placeholders of process_userview.json: a UUID, the
        // category label, a UUID, inbox menu id, inbox label, list id and process id, then a UUID,
        // start menu id, start label and process id. Fresh UUIDs are made on every call.
        Collection<String> args = new ArrayList();

        //inbox menu
        args.add(UuidGenerator.getInstance().getUuid());
        // Values are escaped for JavaScript string literals because they are inserted into JSON
        // text.
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("categoryLabel")));
        args.add(UuidGenerator.getInstance().getUuid());
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("inboxMenuId")));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("inboxMenuLabel")));
        args.add(StringEscapeUtils.escapeJavaScript(getListId()));

        args.add(StringEscapeUtils.escapeJavaScript(processId));

        //start process menu
        args.add(UuidGenerator.getInstance().getUuid());
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("startProcessMenuId")));
        args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("startProcessMenuLabel")));
        args.add(StringEscapeUtils.escapeJavaScript(processId));

        return AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/approvalProcess/process_userview.json", args.toArray(), true, null);
    }
    
    protected void addEmail(String id, String processId, String prefix, PackageDefinition packageDef, AppDefinition appDef, PackageDefinitionDao packageDefinitionDao) {
        // The tool is bound to the activity whose id equals the given id, under the prefixed
        // process id of this package.
        PackageActivityPlugin email = new PackageActivityPlugin();
        email.setPackageDefinition(packageDef);
        email.setProcessDefId(processId);
        email.setActivityDefId(id);
        email.setPluginName("org.prinevik.apps.app.lib.EmailTool");
        // The email template receives the prefix, then the escaped subject and message properties
        // named id_subject and id_message, in that order.
        String emailJson = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/approvalProcess/email.json", new String[]{
            prefix,
            StringEscapeUtils.escapeJavaScript(getPropertyString(id + "_subject")), 
            StringEscapeUtils.escapeJavaScript(getPropertyString(id + "_message")), 
            }, true);
        email.setPluginProperties(emailJson);
        packageDefinitionDao.addAppActivityPlugin(appDef.getId(), appDef.getVersion(), email);
    }
    
    protected void addForm(String id, String formId, String tableName, FormDefinitionDao formDefinitionDao, AppDefinition appDef) {
        // The derived form id is formId_id and its name is the property named by id, e.g. id
        // approval on form leave gives form leave_approval named by the approval property.
        String fid = formId + "_" + id;
        String fname = getPropertyString(id);
        
        // get form json
        Collection<String> args = new ArrayList();
        args.add(StringEscapeUtils.escapeJavaScript(fid));
        args.add(StringEscapeUtils.escapeJavaScript(tableName));
        args.add(StringEscapeUtils.escapeJavaScript(fname));
        // After the common id, table and name arguments, each known id adds its own ordered list
        // matching its template; any other id adds nothing extra but still loads id_form.json.
        if ("approval_action".equals(id)) {
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification")));
            // Each status value is added twice, filling two consecutive placeholders of the
            // template.
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_clarification")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_approved")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_approved")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_rejected")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_rejected")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("remarks_label")));
        } else if ("approval".equals(id)) {
            // Several placeholders receive formId_approval_action, the id addForm builds when
            // generate calls it first with approval_action.
            args.add(StringEscapeUtils.escapeJavaScript(formId));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_approval_action"));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("approval_section_label")));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_approval_action"));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_approval_action"));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_approval_action"));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("approver_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("remarks_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("approval_date_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("approval_trail_section_label")));
        } else if ("clarification".equals(id)) {
            args.add(StringEscapeUtils.escapeJavaScript(formId));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_approval_action"));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_approval_action"));
            args.add(StringEscapeUtils.escapeJavaScript(formId + "_approval_action"));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("approver_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("status_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("remarks_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("approval_date_label")));
            args.add(StringEscapeUtils.escapeJavaScript(getPropertyString("approval_trail_section_label")));
        }
        // The template file is chosen by id, so approval_action loads approval_action_form.json.
        String json = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/approvalProcess/" + id + "_form.json", args.toArray(new String[0]), true);
        
        // add form definition
        FormDefinition form = new FormDefinition();
        form.setAppDefinition(appDef);
        form.setId(fid);
        form.setName(fname);
        form.setTableName(tableName);
        form.setJson(json);
        formDefinitionDao.add(form);
    }
    
    protected String getParticipantsXml(String prefix) {
        // The approver label is added before the applicant label; this order must match the
        // placeholders in participants.xml.
        Collection<String> args = new ArrayList();

        // approver participant
        args.add(StringEscapeUtils.escapeXml(getPropertyString("pa_approver_label")));
        
        // applicant participant
        args.add(StringEscapeUtils.escapeXml(getPropertyString("pa_applicant_label")));
        
        // get xml
        String xml = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/approvalProcess/participants.xml", args.toArray(), true, null);
        // After argument substitution every literal [prefix] in the filled template is replaced by
        // the form prefix, e.g. leave_.
        xml = xml.replaceAll("\\[prefix\\]", prefix);
        
        return xml;
    }
    
    protected String getProcessXml(String prefix) {
        // Ten arguments in template order: process name, update timestamp, six activity and tool
        // names, then the clarification and approved status values.
        Collection<String> args = new ArrayList();

        // process details
        args.add(StringEscapeUtils.escapeXml(getPropertyString("processName"))); // process name
        // Formatted in the server's default time zone at the moment of generation.
        args.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())); // updated date
        
        // activity names
        args.add(StringEscapeUtils.escapeXml(getPropertyString("act_clarification_label"))); // populate clarification activity name
        args.add(StringEscapeUtils.escapeXml(getPropertyString("tool_email_on_received_label"))); // populate email_on_received tool name
        args.add(StringEscapeUtils.escapeXml(getPropertyString("act_approval_label"))); // populate approval decision activity name
        args.add(StringEscapeUtils.escapeXml(getPropertyString("tool_update_status_label"))); // populate update status tool name
        args.add(StringEscapeUtils.escapeXml(getPropertyString("tool_email_on_approved_label"))); // populate email_on_approved tool name
        args.add(StringEscapeUtils.escapeXml(getPropertyString("tool_email_on_rejected_label"))); // populate email_on_rejected tool name
        
        // status
        args.add(StringUtil.escapeString(getPropertyString("status_clarification"), "regex", null)); // clarification value
        args.add(StringUtil.escapeString(getPropertyString("status_approved"), "regex", null)); // approve value
        
        // get xml
        String xml = AppUtil.readPluginResource(this.getClass().getName(), "/resources/generator/approvalProcess/process.xml", args.toArray(), true, null);
        // Same [prefix] substitution as the participants XML, applied after the arguments are
        // filled in.
        xml = xml.replaceAll("\\[prefix\\]", prefix);
        
        return xml;
    }
}
