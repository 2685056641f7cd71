/*
 * A subform element that shows its child form either inline during page rendering or later through
 * an HTTP call. renderTemplate works out the parent control field's parameter name and asks
 * loadData whether to embed the children now. It then puts the app id, app version, process id and
 * a nonce into the template model. webService checks that nonce, copies request parameters into
 * the element's properties and writes getChildrenHtml output. Properties such as prefix,
 * primaryKey and parentSubFormParamName are shared state between these methods, so the order in
 * which they are set matters. continueValidation and formatData leave the subform out when
 * hideEmpty is on and the control field is empty.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.lib.SubForm;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.apps.userview.model.PwaOfflineReadonly;
import org.prinevik.apps.userview.model.PwaOfflineResources;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginWebSupport;

public class AjaxSubForm extends SubForm implements PluginWebSupport, PwaOfflineResources, PwaOfflineReadonly{
    public String getName() {
        return "AJAX Subform";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "AJAX Subform Element";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getLabel() {
        return "AJAX Subform";
    }

    public Collection<Element> getChildren(FormData formData) {
        // With no parent the children always come back; with a parent they come back only when
        // loadData agrees, otherwise null, so callers must allow for null.
        if(getParent() == null || (getParent() != null && loadData(formData))){
            return super.getChildren(formData);
        }else{
            return null;
        }
    }

    public String getFormBuilderTemplate() {
        return "<div class='subform-container'><span class='subform-title'>" + ResourceBundleUtil.getMessage("org.prinevik.plugin.enterprise.AjaxSubForm.pluginLabel") + "</span></div>";
    }

    public String renderTemplate(FormData formData, Map dataModel) {
        String template = "ajaxSubForm.ftl";
        String prefix = "";

        // parentSubFormId names the control field whose value links this subform to its parent
        // record.
        if(getPropertyString("parentSubFormId")!=null && !getPropertyString("parentSubFormId").isEmpty()){
            Form form = FormUtil.findRootForm(this);

            Element e = FormUtil.findElement(getPropertyString("parentSubFormId"), form, formData);
            if(e != null){
                setProperty("parentSubFormParamName", FormUtil.getElementParameterName(e));
            }else if(e == null && getPropertyString("parentSubFormId").equalsIgnoreCase("id")){
                setProperty("parentSubFormParamName", "_FORM_META_ORIGINAL_ID");
                setProperty("parentPrimaryKeyValue", formData.getPrimaryKeyValue());
            }
            
            // A prefix is only taken when the root form is itself nested; getChildrenHtml later
            // reads it back through the "prefix" property.
            if(form!= null && form.getParent() != null){
                // find prefix
                prefix = FormUtil.getElementParameterName(form);
            }
        }
        
        // includeMetaData must be present as a Boolean in the model; a missing key makes the
        // unboxing throw NullPointerException.
        String cellClass = ((Boolean)dataModel.get("includeMetaData")).booleanValue()?"form-cell":"subform-cell";
        dataModel.put("cellClass", cellClass);
        
        //Load data if ready
        if(loadData(formData)) {
            // Children are rendered on the server only when loadData allows it; otherwise the
            // template gets no childrenHTML or loadedValue.
            dataModel.put("childrenHTML", getChildrenHtml(formData));
            dataModel.put("loadedValue", getPrimaryKeyValue(formData));
        }
        
        //Load data to UI
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        dataModel.put("appId", appDef.getAppId());
        dataModel.put("appVersion", appDef.getVersion());
        dataModel.put("processId", formData.getProcessId() != null ? formData.getProcessId() : "");
        setProperty("prefix", prefix);
        
        // --- Includes Nonce ---
        String nonceForm = SecurityUtil.generateNonce(new String[]{"AjaxSubForm", this.getPropertyString("id"), this.getPropertyString("formDefId") }, 1);
        dataModel.put("nonceForm", nonceForm);
        
        return FormUtil.generateElementHtml(this, formData, template, dataModel);
    }
    
    public String getChildrenHtml(FormData formData){
        // A null formData comes from webService; the fresh FormData carries only the processId
        // property, if one is set.
        if(formData == null) {
            formData = new FormData();
            if(getPropertyString("processId")!=null && !getPropertyString("processId").isEmpty()){
                formData.setProcessId(getPropertyString("processId"));
            }
        }
        
        Collection<Element> childElements = getChildren(formData);
        //need to update parameter name of child
        
        if(!getPropertyString("prefix").isEmpty()){
            updateElementParameterNames(this, getPropertyString("prefix"));
        }
        
        // The first child is taken to be the loaded Form.
        Form subForm = childElements.size() > 0 ? (Form) getChildren().iterator().next()
                : null;
        String noFrame = "true".equalsIgnoreCase(getPropertyString("noframe"))
                ? " no-frame" : " has-frame";
        String readonly = "true".equalsIgnoreCase(getPropertyString("readonly"))
                ? " readonly" : "";
        // Persistable readonly
        readonly = "readonly".equalsIgnoreCase(getPropertyString("readonly")) 
                ? " readonly persistablereadonly" : readonly;
        String label = getPropertyString("label");
        
        // The label goes into the markup as it stands; on the webService path it has already been
        // HTML-escaped.
        String html = "<div class='subform-container" + noFrame + readonly + "'>";
            if (!label.isEmpty())
                html += "<span class='subform-title'>" + label + "</span>";

        if (subForm != null) {
            //load data
            FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
            // The subform's stored row is loaded into it before rendering, keyed by the primary
            // key that formData resolves.
            subForm = formService.loadFormData(subForm, formData);

            String subFormHtml = subForm.render(formData, false);

            // Only class values that begin right after a double quote are renamed, e.g.
            // class="form-cell x" becomes class="subform-cell x", so the parent form's layout
            // styles do not apply inside the subform.
            subFormHtml = subFormHtml.replaceAll("\"form-section", "\"subform-section");
            subFormHtml = subFormHtml.replaceAll("\"form-column", "\"subform-column");
            subFormHtml = subFormHtml.replaceAll("\"form-cell", "\"subform-cell");

            html += subFormHtml;
        } else {
            html += "SubForm could not be loaded";
        }
        
        html += "<div style='clear:both;'></div></div>";
        return html;
    }
    
    public String getPrimaryKeyValue(FormData formData) {
        String primaryKeyValue = null;
        if(getPropertyString("primaryKey")!=null && !getPropertyString("primaryKey").isEmpty()){
            // A primaryKey property, which webService fills from the request, takes precedence
            // over the inherited lookup.
            return getPropertyString("primaryKey");
        }else{
            primaryKeyValue = super.getPrimaryKeyValue(formData);
        }
        return primaryKeyValue;
    }
    
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/ajaxSubForm.json", null, true, "message/form/AjaxSubForm");
    }

    public String getFormBuilderCategory() {
        return "Enterprise";
    }
    
    /**
     * Request parameters become element properties before the nonce check runs. The check uses the
     * raw request values of id and formDefId, whereas the nonce was generated from the stored
     * properties.
     */
    public void webService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        //escape parameter 
        setProperty("id", StringEscapeUtils.escapeHtml(request.getParameter("id")));
        setProperty("label", StringEscapeUtils.escapeHtml(request.getParameter("label")));
        setProperty("formDefId", StringEscapeUtils.escapeHtml(request.getParameter("formDefId")));
        // Only "true" or "false" is stored here, so the persistable readonly mode cannot arise
        // from this endpoint.
        setProperty("readonly", ("true".equals(request.getParameter("readOnly")) ? "true" : "false"));
        setProperty("readonlyLabel", StringEscapeUtils.escapeHtml(request.getParameter("readOnlyLabel")));
        setProperty("noframe", ("true".equals(request.getParameter("noframe")) ? "true" : "false"));
        setProperty("primaryKey", StringUtil.stripHtmlRelaxed(request.getParameter("primaryKey")));
        setProperty("processId", StringEscapeUtils.escapeHtml(request.getParameter("processId")));
        setProperty("prefix", StringEscapeUtils.escapeHtml(request.getParameter("prefix")));
        
        String nonce = request.getParameter("_nonce");
        if (!SecurityUtil.verifyNonce(nonce, new String[]{"AjaxSubForm",request.getParameter("id"), request.getParameter("formDefId")})) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        
        String content = null;
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        appService.getAppDefinition(request.getParameter("appId"), request.getParameter("appVersion"));
        content = getChildrenHtml(null);
        // An empty or null result is answered with 204 No Content instead of an empty HTML body.
        if (content != null && !content.isEmpty()) {
            response.setContentType("text/html");
            response.getWriter().write(content);
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }
    
    @Override
    public boolean continueValidation(FormData formData) {
        // When hideEmpty is on and the control element is found, an empty control value hides the
        // subform from validation. If the control element is not found, the result from super is
        // kept.
        boolean continueValidation = super.continueValidation(formData);
        if (continueValidation) {
            if ("true".equalsIgnoreCase(getPropertyString("hideEmpty"))) {
                String controlField = getPropertyString("parentSubFormId");
                if (controlField != null && !controlField.isEmpty()) {
                    //from root form
                    Form rootForm = FormUtil.findRootForm(this);

                    Element controlElement = FormUtil.findElement(controlField, rootForm, formData);
                    if (controlElement != null) {
                        String[] paramValue = FormUtil.getElementPropertyValues(controlElement, formData);
                        if (paramValue.length == 0 || paramValue[0].isEmpty()) {
                            return false;
                        }
                    }
                }
            }
        }
        return continueValidation;
    }
    
    @Override
    public FormRowSet formatData(FormData formData) {
        // evaluate visibility
        if (continueValidation(formData)) {
            // A hidden subform returns null instead of rows, so none of its data is formatted for
            // saving.
            return super.formatData(formData);
        }
        return null;
    }
    
    protected boolean loadData(FormData formData) {
        // check for submit
        String paramName = FormUtil.getElementParameterName(this) + "_" + getPropertyString("formDefId");
        boolean submitted = formData != null &&  formData.getRequestParameter(paramName + "_SUBMITTED") != null;
        if (submitted) {
            return true;
        } else {
            //getting primary value
            String primaryKey = getPrimaryKeyValue(formData);

            // Because && binds tighter than ||, with noLoad "true" loading is skipped when
            // collapsibleExpanded is not "true", or when hideEmpty is "true" and the primary key
            // is empty. For example, expanded with hideEmpty off still loads.
            if ("true".equals(getPropertyString("noLoad")) && (!"true".equals(getPropertyString("collapsibleExpanded")) || "true".equals(getPropertyString("hideEmpty")) && (primaryKey == null || primaryKey.isEmpty()))) {
                return false;
            }
        }
        return true;
    }
    
    public Set<String> getOfflineStaticResources() {
        // Lists the jQuery plugin script under the request context path so it can be cached for
        // offline use.
        Set<String> urls = new HashSet<String>();
        String contextPath = AppUtil.getRequestContextPath();
        urls.add(contextPath + "/plugin/org.prinevik.plugin.enterprise.AjaxSubForm/js/jquery.ajaxsubform.js");
        return urls;
    }
}
