/*
 * Generator plugin that adds a CRUD category and menu, built from a form and a datalist, to a new
 * or existing userview of the current app. getPropertyOptions fills the option JSON with defaults
 * taken from the form and the app. generate picks or creates the userview, merges in the category
 * JSON from getCategoryJson, saves it, and returns a message with builder and launch links.
 * getCategoryJson calls getListId, which reuses the chosen list or generates one with
 * DatalistGenerator, so list creation happens before the userview is saved. Any exception in
 * generate becomes an error result instead of propagating.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.apps.generator.model.GeneratorResult;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * To generate CRUD menu in Userview
 *
 */
public class CrudGenerator extends GeneratorPlugin {
    @Override
    public String getName() {
        return "CRUD Generator";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Used to generate a CRUD userview menu";
    }

    public String getLabel() {
        return ResourceBundleUtil.getMessage("generator.crud.label");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        String options = AppUtil.readPluginResource(getClass().getName(), "/properties/generator/crudGenerator.json", null, true, null);
        // Placeholders are filled in turn: form metadata first, then the default list and userview
        // ids, then the preselected columns.
        options = GeneratorUtil.populateFormMeta(options, getFormId(), getAppDefinition());
        options = options.replace("[default_listId]", GeneratorUtil.getFirstAvailableListIdByFormId(getAppDefinition(), getFormId()));
        options = options.replace("[default_userviewId]", GeneratorUtil.getFirstAvailableUserviewId(getAppDefinition()));
        
        AppDefinition appDef = getAppDefinition();
        Form form = GeneratorUtil.getFormObject(getFormId(), appDef);
        Collection<String> ids = new ArrayList<String>();
        DatalistGenerator.recursiveFindPreSelectedColumns(form, ids);
        // Preselected column ids found in the form are joined with ";", so ["name","email"]
        // becomes "name;email".
        options = options.replace("[default_selected_columns]", StringUtils.join(ids, ";"));
        
        return options;
    }

    public String getExplanation() {
        return ResourceBundleUtil.getMessage("generator.crud.explaination");
    }

    public GeneratorResult generate() {
        final GeneratorResult result = new GeneratorResult();
        final AppDefinition appDef = getAppDefinition();
        try {
            final UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            UserviewDefinition userviewDef = null;
            String userviewName, userviewDesc, json = null;

            // check exist or not
            String userviewId = getPropertyString("userviewId");
            // A blank or unknown userviewId leaves userviewDef null and takes the path that
            // creates a new userview.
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
                // The suffix is appended cumulatively: if "crud" is taken it tries "crud1", then
                // "crud12", then "crud123".
                while (isExist(userviewId, userviewDefinitionDao)) {
                    count++;
                    userviewId += count;
                }
                userviewName = getPropertyString("userviewName");
                userviewDesc = getPropertyString("userviewDesc");
            }

            // An existing userview with empty JSON also gets a fresh skeleton, built from its
            // stored name and description.
            if (json == null || json.isEmpty()) {
                json = GeneratorUtil.createNewUserviewJson(userviewId, userviewName, userviewDesc, appDef);
            }

            // mId identifies the new menu inside the userview JSON and is reused in the builder
            // link so that link opens on this menu.
            String mId = UuidGenerator.getInstance().getUuid();
            json = GeneratorUtil.addCategoryJsonToUserviewJson(getCategoryJson(mId), json);

            if (userviewDef != null) {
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

                final AppDefinition currentAppDef = appDef;
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                // Only a newly added userview triggers publishing of the app's current version,
                // run inside a Spring transaction through transactionTemplate.
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    public Object doInTransaction(TransactionStatus ts) {
                        // publish app
                        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                        appService.publishApp(currentAppDef.getId(), currentAppDef.getVersion().toString());
                        return null;
                    }
                });
            }

            String editLink = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/console/app/" + appDef.getAppId() + "/" + appDef.getVersion() + "/userview/builder/" + userviewId + "?menuId=" + mId;
            // The launch link uses the menuId property rather than mId and leaves out the app
            // version.
            String launchLink = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/userview/" + appDef.getAppId() + "/" + userviewId + "/_/" + getPropertyString("menuId");
            
            result.setMessage(ResourceBundleUtil.getMessage("generator.crud.msg.success", new String[]{editLink, launchLink}));

        } catch (Exception e) {
            // The message shown is generic, and the exception details go only to the log.
            result.setError(true);
            result.setMessage(ResourceBundleUtil.getMessage("generator.crud.msg.error"));
            LogUtil.error(getClassName(), e, "Not able to generate CRUD");
        }

        return result;
    }

    protected String getListId() {
        // A non-blank listId property is used as it is; otherwise a new list is generated from the
        // newList* properties and the current form.
        if (getPropertyString("listId") != null && !getPropertyString("listId").isEmpty()) {
            return getPropertyString("listId");
        } else {
            DatalistGenerator listGenerator = new DatalistGenerator();
            listGenerator.setAppDefinition(getAppDefinition());
            listGenerator.setFormId(getFormId());
            listGenerator.setProperty("listId", getProperty("newListId"));
            listGenerator.setProperty("listName", getProperty("newListName"));
            listGenerator.setProperty("columns", getProperty("newListColumns"));
            String listId = listGenerator.generate().getItemId();
            if (listId != null) {
                return listId;
            }
        }
        // Thrown when the generated list has no item id; generate catches it through
        // getCategoryJson and reports an error.
        throw new RuntimeException("Not able to create list for CRUD");
    }

    protected String getCategoryJson(String mId) {
        String cId = UuidGenerator.getInstance().getUuid();
        // Labels are JavaScript-escaped because they are inserted into JSON text, where unescaped
        // quotes or backslashes would break it.
        String categoryLabel = StringEscapeUtils.escapeJavaScript(getPropertyString("categoryLabel"));
        String menuId = getPropertyString("menuId");
        String menuLabel = StringEscapeUtils.escapeJavaScript(getPropertyString("menuLabel"));
        String listId = getListId();
        String formId = getFormId();
        // Checkbox values become "true" or "yes", and an empty string otherwise, before being
        // passed to crud.json.
        String rowCount = ("true".equalsIgnoreCase(getPropertyString("showRowCount"))) ? "true" : "";
        String delete = ("true".equalsIgnoreCase(getPropertyString("showDelete"))) ? "yes" : "";

        // The arguments fill the template by position, so their order must stay as it is; formId
        // is passed twice and fills two slots.
        return AppUtil.readPluginResource(getClass().getName(), "/resources/generator/crud/crud.json", new Object[]{cId, categoryLabel, mId, menuId, menuLabel, listId, formId, formId, rowCount, delete}, true, null);
    }
    
    protected boolean isExist(String id, UserviewDefinitionDao userviewDefinitionDao){
        Long count = userviewDefinitionDao.count("AND id = ?", new String[]{id}, getAppDefinition());
        // Counts the userviews of the current app that have this id; any count above zero means
        // the id is taken.
        if(count > 0){
            return true;
        }else{
            return false;
        }
    }
}
