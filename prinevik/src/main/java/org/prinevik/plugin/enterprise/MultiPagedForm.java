/*
 * Splits a form into numbered pages, each page a child element built from a referenced form
 * definition and shown by the multiPagedForm.ftl template. On the first getChildren call with form
 * data, the per-page settings in the "numberOfPage" property become page children plus a key
 * container, and the accepted page count is stored as "totalPage". When a next, previous or
 * change-page request parameter arrives, isActive keeps the form on screen, actionPerformed
 * validates and optionally stores the current page, and renderTemplate moves the instance's
 * current page number and fills the data model. The current page number and the partial-store
 * error flag are instance state shared by these calls, and renderTemplate reads the error flag
 * that actionPerformed sets. In ajax mode, pages are fetched later through webService, which
 * renders one page after checking a nonce built from the same attributes used when rendering.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.form.model.FormButton;
import org.prinevik.apps.form.model.FormContainer;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.service.FileUtil;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.apps.userview.model.PwaOfflineNotSupported;
import org.prinevik.apps.userview.model.PwaOfflineResources;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONObject;

public class MultiPagedForm extends FormButton implements FormBuilderPaletteElement, PluginWebSupport, FormContainer, PwaOfflineResources, PwaOfflineNotSupported {
    /**
     * Loaded lazily from the "_c_page_num" request parameter by getCurrentPageNumber and then
     * moved by renderTemplate; null means it has not been read yet.
     */
    private Integer currentPageNumber;
    /**
     * Set when the partial store in actionPerformed throws, so renderTemplate keeps the user on
     * the current page even if the page child reports no error itself.
     */
    private boolean partiallyStoreError = false;
    /**
     * Primary key and process id captured by getOptions in ajax mode; generatePageNonce puts them
     * into each page nonce, and webService checks them against the _primaryKey and _processId
     * parameters.
     */
    private String ajaxPrimaryKey = "";
    private String ajaxProcessId = "";
    
    @Override
    public String getName() {
        return "Multi Paged Form";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "";
    }
    
    @Override
    public String getLabel() {
        return "Multi Paged Form";
    }
    
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Loads the property editor definition from the plugin's bundled JSON resource, with
        // labels resolved through the multiPagedForm message bundle.
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/form/multiPagedForm.json", null, true, "message/form/multiPagedForm");
    }

    /* FormBuilderPaletteElement interface */

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 200;
    }

    @Override
    public String getFormBuilderIcon() {
        return "<i class=\"fas fa-newspaper\"></i>";
    }

    @Override
    public String getFormBuilderTemplate(){
        return "<label class='label'>" + ResourceBundleUtil.getMessage("org.prinevik.plugin.enterprise.MultiPagedForm.pluginLabel") + "</label>";
    }

    @Override
    public Collection<Element> getChildren(FormData formData) {
        // Pages are built only once: if the element already has children, or no form data is
        // given, the existing collection is returned unchanged and totalPage is left as it is.
        Collection<Element> children = super.getChildren();
        
        if (formData != null && (children == null || children.isEmpty())) {
            Object numberOfPageObject = getProperty("numberOfPage");
            if (numberOfPageObject instanceof Map<?, ?>) {
                Map<?, ?> numberOfPageProperties = (Map<?, ?>) numberOfPageObject;
                // The "numberOfPage" value is a selector map whose "className" holds the page
                // count as text, for example "3", and whose "properties" map holds per-page keys
                // such as page1_label, page1_formDefId and page1_validate.
                int numberOfPage = Integer.parseInt(numberOfPageProperties.get("className").toString());
                Map<?, ?> pagesProperties = (Map<?, ?>) numberOfPageProperties.get("properties");
                
                if (pagesProperties != null) {
                    // One key container collects the parentSubFormId of every accepted page and is
                    // added after all pages, so it ends up as the last child.
                    MultiPagedFormKeyContainer container = new MultiPagedFormKeyContainer();
                    container.setParent(this);
                    int pageCount = 0;

                    for (int page = 1; page <= numberOfPage; page++) {
                        String label = (String) (pagesProperties.get("page" + page + "_label"));
                        String formDefId = (String) (pagesProperties.get("page" + page + "_formDefId"));
                        String readonly = (String) (pagesProperties.get("page" + page + "_readonly"));
                        String readonlyLabel = (String) (pagesProperties.get("page" + page + "_readonlyLabel"));
                        String parentSubFormId = (String) (pagesProperties.get("page" + page + "_parentSubFormId"));
                        String subFormParentId = (String) (pagesProperties.get("page" + page + "_subFormParentId"));
                        String validate = (String) (pagesProperties.get("page" + page + "_validate"));
                        
                        // A page whose form definition matches this form or an enclosing form is
                        // skipped, and pageCount counts only accepted pages; with pages 1 to 3
                        // where page 2 points back at the enclosing form, the accepted pages are
                        // numbered 1 and 2 and totalPage becomes "2".
                        if (checkForRecursiveForm(this, formDefId)) {
                            pageCount++;
                            
                            Element pageElement = getChildPage(label, formDefId, readonly, readonlyLabel, parentSubFormId, subFormParentId, validate, Integer.toString(pageCount));
                            
                            children.add(pageElement);
                            container.addKeyElement(parentSubFormId, formData);
                        }
                    }
                    
                    children.add(container);
                    // totalPage is kept as a string property that renderTemplate and isActive
                    // parse with Integer.parseInt, so it has to be set by a getChildren call with
                    // form data before either of them runs.
                    setProperty("totalPage", Integer.toString(pageCount));
                } else {
                    setProperty("totalPage", "0");
                }
            } else {
                setProperty("totalPage", "0");
            }
        }
        
        return children;
    }
    
    @Override
    public boolean continueValidation(FormData formData) {
        // Always lets validation continue into the page children.
        return true;
    }
    
    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        String paramName = FormUtil.getElementParameterName(this);
        // pageNum is a working copy; only currentPageNumber is changed below, and next and
        // previous change it only while the result stays between 1 and totalPage.
        Integer pageNum = getCurrentPageNumber(formData);
        Integer totalPage = Integer.parseInt((String) getProperty("totalPage"));
       
        // check for validation error
        boolean hasError = true;
        // hasError starts true and is cleared only when the child whose pageNum matches the
        // current page has no error and the last partial store did not fail; if the page is not
        // set to validate, errors never block navigation, and if no child matches, hasError stays
        // true.
        if ("true".equals(getPropertyString("child_validate_page_"+currentPageNumber))) {
            Collection<Element> childs = getChildren(formData);
            for (Element e : childs) {
                if (e.getPropertyString("pageNum").equals(currentPageNumber.toString())) {
                    if (!e.hasError(formData) && !partiallyStoreError) {
                        hasError = false;
                    }
                    break;
                }
            }
        } else {
            hasError = false;
        }
        
        
        // page change
        if (!hasError && formData.getRequestParameter(paramName + "_next_page") != null) {
            pageNum++;
            
            if (pageNum <= totalPage) {
                currentPageNumber = pageNum;
            }
        } else if (!hasError && formData.getRequestParameter(paramName + "_prev_page") != null) {
            pageNum--;

            if (pageNum > 0) {
                currentPageNumber = pageNum;
            }
        } else if (!hasError && formData.getRequestParameter(paramName + "_change_page") != null && !formData.getRequestParameter(paramName + "_change_page").isEmpty()) {
            currentPageNumber = Integer.parseInt(formData.getRequestParameter(paramName + "_change_page"));
        }

        // getCurrentPageNumber now returns the field updated above, so the template receives the
        // page after navigation.
        dataModel.put("cPageNum", Integer.toString(getCurrentPageNumber(formData)));
        
        boolean isReadonly = FormUtil.isReadonly(this, formData);
        boolean allowSubmitOnReadonly = "true".equals(getPropertyString("allowSubmitOnReadonly"));
        boolean isPersistableReadonly = FormUtil.isReadonly(this, formData, 2);
        boolean isNonEditable = isReadonly || isPersistableReadonly;

        // When submitting is limited to the last page, the root form's buttons are disabled on
        // every other page, unless the form is non-editable and submitting on readonly is allowed.
        if ("true".equals(getPropertyString("onlyAllowSubmitOnLastPage")) && totalPage != getCurrentPageNumber(formData)) {
            // hide the main form button
            if (!isNonEditable || !allowSubmitOnReadonly) {
                hideParentFormButton(null);
            }
        }
        
        // In non-ajax mode the list of fields with errors travels through the template: on a plain
        // submit (empty _change_page and no next or previous) the current form errors are joined
        // with ";", for example "a;b", and otherwise a posted _errorPage list is re-added as empty
        // errors so those fields stay flagged.
        if (!"true".equals(getPropertyString("ajaxMode"))) {
            // collect the fields with errors
            String errorField = "";

            if (formData.getRequestParameter(paramName + "_change_page") != null && formData.getRequestParameter(paramName + "_change_page").isEmpty()
                    && formData.getRequestParameter(paramName + "_next_page") == null && formData.getRequestParameter(paramName + "_prev_page") == null) {
                Map<String, String> errors = formData.getFormErrors();
                if (!errors.isEmpty()) {
                    errorField = "";
                    for (String fid : errors.keySet()) {
                        if (errorField.isEmpty()) {
                            errorField = fid;
                        } else {
                            errorField += ";" + fid;
                        }
                    }
                }
            }

            if (formData.getRequestParameter(paramName + "_errorPage") != null && errorField.isEmpty()) {
                errorField = formData.getRequestParameter(paramName + "_errorPage");
                if (!errorField.isEmpty()) {
                    String[] errorsList = errorField.split(";");
                    for (String id : errorsList) {
                        formData.addFormError(id, "");
                    }
                }
            }

            dataModel.put("errorPage", errorField);
        }
        // Passes the JSON options built by getOptions; in ajax mode that call also captures the
        // key and process id used for page nonces.
        dataModel.put("options", getOptions(formData));
        
        String template = "multiPagedForm.ftl";
        return FormUtil.generateElementHtml(this, formData, template, dataModel);
    }
    
    /**
     * Builds one page child from its per-page settings and also records the page's validate flag
     * on this element as child_validate_page_N, which renderTemplate reads to decide whether
     * errors block navigation. The child id is this element's id plus "_N", so an element with id
     * "mpf" gives "mpf_2" for page 2, and a custom parameter name gets the same suffix.
     */
    public MultiPagedFormChild getChildPage(String label, String formDefId, String readonly, String readonlyLabel, String parentSubFormId, String subFormParentId, String validate, String pageNum) {
        MultiPagedFormChild page = new MultiPagedFormChild();
        page.setProperty("label", label);
        page.setProperty("formDefId", formDefId);
        page.setProperty("readonly", readonly);
        page.setProperty("readonlyLabel", readonlyLabel);
        page.setProperty("parentSubFormId", parentSubFormId);
        page.setProperty("subFormParentId", subFormParentId);
        page.setProperty("validate", validate);
        setProperty("child_validate_page_"+pageNum, validate);
        page.setProperty("pageNum", pageNum);
        page.setProperty("id", getPropertyString("id") + "_" + pageNum);
        page.setParent(this);
        
        String customName = getCustomParameterName();
        if (customName != null && !customName.isEmpty()) {
            String paramName = customName + "_" + pageNum;
            page.setCustomParameterName(paramName);
        }
        
        return page;
    }
    
    /**
     * Compares the id with the root form found for the element and repeats from that form while a
     * different root form is found; it returns false on a match and true otherwise, including when
     * the id is null or empty.
     */
    protected boolean checkForRecursiveForm(Element e, String id) {
        if (id != null && !id.isEmpty()) {
            Form form = FormUtil.findRootForm(e);
            if (form != null && form != e) {
                String formId = form.getPropertyString("id");

                if (id.equals(formId)) {
                    return false;
                } else {
                    return checkForRecursiveForm(form, id);
                }
            }
        }
        return true;
    }
    
    /**
     * Handles two actions: "getJson", limited to admins, returns property definitions for a given
     * page count, and "getpage" renders a single page child over ajax after checking its nonce;
     * any other request answers 204 with no body.
     */
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if ("getJson".equals(request.getParameter("action"))) {
            boolean isAdmin = WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN");
            if (!isAdmin) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            String value = request.getParameter("value");
            // For value "2" the child definition resource is read twice, first with every
            // placeholder argument "1" and then with every argument "2", and the parts are joined
            // with commas; the substring then drops the last comma and closes the array.
            int number = Integer.parseInt(value);
            
            String output = "[";

            for (int i = 1; i <= number; i++) {
                String pageNumber = Integer.toString(i);
                String[] arguments = new String[]{pageNumber, pageNumber, pageNumber, pageNumber, pageNumber, pageNumber, pageNumber, pageNumber, pageNumber, pageNumber, pageNumber};
                output += AppUtil.readPluginResource(this.getClass().getName(), "/properties/form/multiPagedFormChild.json", arguments, true, "message/form/multiPagedForm") + ",";
            }
            
            output = output.substring(0, output.length() - 1) + "]";
            response.getWriter().write(output);
        } else if ("getpage".equals(request.getParameter("_a"))) {
            String nonce = request.getParameter("_nonce");
            // The nonce has to match the attribute array that generatePageNonce built while
            // rendering, so a change to the app, parameter name, form, record, primary key,
            // process, readonly flag or page number fails verification with 403.
            if (!SecurityUtil.verifyNonce(nonce, getPageNonceAttributes(request.getParameter("_appId"), request.getParameter("_appVersion"), request.getParameter("_paramName"), request.getParameter("_formDefId"), request.getParameter("_recordId"), request.getParameter("_primaryKey"), request.getParameter("_processId"), request.getParameter("_readonly"), request.getParameter("_pageNum")))) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            appService.getAppDefinition(request.getParameter("_appId"), request.getParameter("_appVersion"));

            
            // Each request parameter is HTML-escaped before it goes into the child's properties or
            // the form data.
            String id = StringEscapeUtils.escapeHtml(request.getParameter("_id"));
            String formDefId = StringEscapeUtils.escapeHtml(request.getParameter("_formDefId"));
            String readonly = StringEscapeUtils.escapeHtml(request.getParameter("_readonly"));
            String readonlyLabel = StringEscapeUtils.escapeHtml(request.getParameter("_readonlyLabel"));
            String pageNum = StringEscapeUtils.escapeHtml(request.getParameter("_pageNum"));
            
            // The child gets an empty label and no subform ids, then its id is replaced by the
            // posted _id rather than the generated "id_N" value.
            MultiPagedFormChild child = getChildPage("", formDefId, readonly, readonlyLabel, null, null, null, pageNum);
            child.setProperty("id", id);
            child.setProperty("ajaxFormLoading", "true");
            child.setProperty("AJAX_RECORD_ID", StringEscapeUtils.escapeHtml(request.getParameter("_recordId")));
            
            FormData formData = new FormData();
            formData.setPrimaryKeyValue(StringEscapeUtils.escapeHtml(request.getParameter("_primaryKey")));
            formData.setProcessId(StringEscapeUtils.escapeHtml(request.getParameter("_processId")));
            FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
            // Request values are merged into the new form data, then errors carried over from the
            // previous submit are added again as current errors so the loaded page shows them.
            formData = formService.retrieveFormDataFromRequest(formData, request);
            
            Map<String, String> errors = formData.getPreviousFormErrors();
            for (String fid : errors.keySet()) {
                formData.addFormError(fid, errors.get(fid));
            }

            String content = child.render(formData, false);
            
            // The rendered page HTML is written directly as the response body.
            response.setContentType("text/html");
            PrintWriter writer = response.getWriter();
            writer.write(content);
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    @Override
    public FormData actionPerformed(Form form, FormData formData) {
        // Preview mode skips validation and storing entirely.
        if (formData.getFormResult("_PREVIEW_MODE") != null) {
            return formData;
        }
        
        Integer pageNum = getCurrentPageNumber(formData);
        // Only the child whose pageNum matches the current page is processed, and the loop stops
        // after it.
        Collection<Element> childs = getChildren(formData);
        
        // validate and store the current page
        for (Element e : childs) {
            if (pageNum.toString().equals(e.getPropertyString("pageNum"))) {
                // Validators run only for pages set to validate, after the form's data has been
                // formatted for validation.
                if ("true".equals(e.getPropertyString("validate"))) {
                    formData = FormUtil.executeElementFormatDataForValidation(form, formData);
                    FormUtil.executeValidators(e, formData);
                }

                // store only when there is no error
                if (!e.hasError(formData) && "true".equalsIgnoreCase(getPropertyString("partiallyStore"))) {
                    partiallyStoreError = false;
                    
                    // format data for validation
                    if (!"true".equals(e.getPropertyString("validate"))) {
                        formData = FormUtil.executeElementFormatDataForValidation(form, formData);
                    }

                    // store
                    try {
                        // With storeMainFormOnPartiallyStore, the root form's row is stored first;
                        // its key comes from the form data, else from the form, else from the
                        // original-id request parameter, else a new UUID, and it is written back
                        // to both the form data and that parameter so later saves reuse the same
                        // record.
                        if ("true".equalsIgnoreCase(getPropertyString("storeMainFormOnPartiallyStore"))) {
                            formData = FormUtil.executeElementFormatData(form, formData);
                            
                            if (formData.getPrimaryKeyValue() == null || formData.getPrimaryKeyValue().isEmpty()) {
                                String primaryKey = form.getPrimaryKeyValue(formData);
                                
                                if (primaryKey == null || primaryKey.isEmpty()) {
                                    if (formData.getRequestParameter(FormUtil.FORM_META_ORIGINAL_ID) != null && !formData.getRequestParameter(FormUtil.FORM_META_ORIGINAL_ID).isEmpty()) {
                                        primaryKey = formData.getRequestParameter(FormUtil.FORM_META_ORIGINAL_ID);
                                    } else {
                                        primaryKey = UuidGenerator.getInstance().getUuid();
                                    }
                                }
                                
                                formData.setPrimaryKeyValue(primaryKey);
                                formData.addRequestParameterValues(FormUtil.FORM_META_ORIGINAL_ID, new String[] { primaryKey });
                            }

                            // The first row of the root form's binder data gets its id forced to
                            // the primary key before file names are updated and the binder stores
                            // it.
                            FormStoreBinder binder = (FormStoreBinder) form.getStoreBinder();
                            FormRowSet rows = formData.getStoreBinderData(binder);

                            if (!rows.isEmpty()) {
                                FormRow row = rows.get(0);
                                row.setProperty(FormUtil.PROPERTY_ID, formData.getPrimaryKeyValue());
                            }

                            // update file names
                            FileUtil.checkAndUpdateFileName(rows, form.getPropertyString(FormUtil.PROPERTY_TABLE_NAME), formData.getPrimaryKeyValue());

                            // store main form data
                            rows = binder.store(form, rows, formData);

                            // store files
                            FileUtil.storeFileFromFormRowSet(rows, form.getPropertyString(FormUtil.PROPERTY_TABLE_NAME), formData.getPrimaryKeyValue());
                        } else {
                            // Without main-form storage, only this element's data is formatted
                            // before the page data is stored.
                            formData = FormUtil.executeElementFormatData(this, formData);
                        }

                        FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
                        // The form service stores the page child's own data; afterwards the
                        // child's validate flag is set to "true", so later calls on this same
                        // child run its validators.
                        formData = formService.storeElementData(form, e, formData);

                        // set validate to true
                        e.setProperty("validate", "true");
                    } catch (Exception ex) {
                        // A failure becomes a form error on the root form's parameter name and
                        // sets partiallyStoreError, which renderTemplate reads to keep the current
                        // page.
                        String formId = FormUtil.getElementParameterName(form);
                        formData.addFormError(formId, "Error storing data: " + ex.getMessage());
                        partiallyStoreError = true;
                        LogUtil.error(FormService.class.getName(), ex, "Error executing store binder");
                    }
                }
                
                break;
            }
        }
        
        return formData;
    }

    @Override
    public boolean isActive(Form form, FormData formData) {
        // Reports the button as active only for a navigation request whose target is in range, so
        // next on page 3 of 3 is not active and the form is not told to stay. The current page
        // number itself is left for renderTemplate to move.
        String paramName = FormUtil.getElementParameterName(this);
        Integer pageNum = getCurrentPageNumber(formData);
        Integer totalPage = Integer.parseInt((String) getProperty("totalPage"));
        
        Boolean changePage = false;
        
        // page change
        if (formData.getRequestParameter(paramName + "_next_page") != null) {
            pageNum++;
            
            if (pageNum <= totalPage) {
                changePage = true;
            }
        } else if (formData.getRequestParameter(paramName + "_prev_page") != null) {
            pageNum--;

            if (pageNum > 0) {
                changePage = true;
            }
        } else if (formData.getRequestParameter(paramName + "_change_page") != null && !formData.getRequestParameter(paramName + "_change_page").isEmpty()) {
            changePage = true;
        }
        
        if (changePage) {
            // Keeps the user on the same form instead of completing the submit, so the next page
            // can be shown.
            formData.setStay(true);
            setProperty("changePage", "true");
        }
        
        return changePage;
    }
    
    /**
     * Retrieve the current page no, or null if not defined
     * @param formData
     * @return 
     */
    protected Integer getCurrentPageNumber(FormData formData) {
        // The first call with form data reads the hidden "_c_page_num" parameter, with a missing
        // value meaning page 1; later calls return the cached field whatever form data is passed,
        // and a call with null before that returns null.
        if (formData != null && currentPageNumber == null) {
            String paramName = FormUtil.getElementParameterName(this);
            String cPageNum = formData.getRequestParameter(paramName + "_c_page_num");
            if (cPageNum == null) {
                cPageNum = "1";
            }
            currentPageNumber = Integer.parseInt(cPageNum);
        }
        
        return currentPageNumber;
    }
    
    /**
     * Loop the root form and disable the form buttons
     * @param element 
     */
    protected void hideParentFormButton(Element element) {
        // With a null argument, starts from the root form and climbs through parents' root forms
        // to the outermost one, then walks down every child setting disabled to "true" on each
        // FormButton; this element and everything beneath it are skipped.
        if (element == null) {
            element = FormUtil.findRootForm(this);
            
            while (element != null && element.getParent() != null) {
                element = FormUtil.findRootForm(element.getParent());
            }
        }
        
        if (element != null && element != this) {
            if (element instanceof FormButton) {
                ((FormButton) element).setProperty("disabled", "true");
            }

            Collection<Element> childs = element.getChildren();
            if (childs != null && !childs.isEmpty()) {
                for (Element e : childs) {
                    hideParentFormButton(e);
                }
            }
        }
    }

    @Override
    public Collection<String> getDynamicFieldNames() {
        // Lists the non-empty parentSubFormId of each configured page, read straight from the
        // property map without the recursion check that getChildren applies.
        Collection<String> fieldNames = new ArrayList<>();
        Object numberOfPageObject = getProperty("numberOfPage");
        if (numberOfPageObject instanceof Map<?, ?>) {
            Map<?, ?> numberOfPageProperties = (Map<?, ?>) numberOfPageObject;
            int numberOfPage = Integer.parseInt(numberOfPageProperties.get("className").toString());
            Map<?, ?> pagesProperties = (Map<?, ?>) numberOfPageProperties.get("properties");

            for (int page = 1; page <= numberOfPage; page++) {
                String parentSubFormId = (String) (pagesProperties.get("page" + page + "_parentSubFormId"));
                
                if (parentSubFormId != null && !parentSubFormId.isEmpty()) {
                    fieldNames.add(parentSubFormId);
                }
            }
        }
        return fieldNames;
    }
    
    private String getServiceUrl() {
        // Targets this plugin's "getpage" service action; the current request's query parameters
        // are carried over, then the parameter name, app id and app version are added URL-encoded.
        String url = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/json/plugin/org.prinevik.plugin.enterprise.MultiPagedForm/service?_a=getpage";
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        String paramName = FormUtil.getElementParameterName(this);

        try {
            HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
            if (request != null && request.getQueryString() != null && !request.getQueryString().isEmpty()) {
                url = StringUtil.addParamsToUrl(url, StringUtil.getUrlParams(request.getQueryString()));
            }
            
            url += "&_paramName=" + URLEncoder.encode(paramName, "UTF-8")
                    + "&_appId=" + URLEncoder.encode(appDef.getAppId(), "UTF-8")
                    + "&_appVersion=" + URLEncoder.encode(appDef.getVersion().toString(), "UTF-8");
        } catch (Exception e) {/*Ignore encode error*/}
        return url;
    }
    
    /**
     * Uses the ajaxPrimaryKey and ajaxProcessId captured by getOptions, so getOptions has to run
     * first for the nonce to match what the page request sends back.
     */
    protected String generatePageNonce(String formDefId, String recordId, String readonly, String pageNum) {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        return SecurityUtil.generateNonce(getPageNonceAttributes(appDef.getAppId(), appDef.getVersion().toString(), FormUtil.getElementParameterName(this), formDefId, recordId, ajaxPrimaryKey, ajaxProcessId, readonly, pageNum), 3);
    }
    
    protected static String[] getPageNonceAttributes(String appId, String appVersion, String paramName, String formDefId, String recordId, String primaryKey, String processId, String readonly, String pageNum) {
        // The fixed first entry ties the nonce to this plugin, and null values become "" so the
        // rendering side and the webService check build identical arrays whether a value was
        // missing or empty.
        String[] attributes = new String[] {"MultiPagedForm", appId, appVersion, paramName, formDefId, recordId, primaryKey, processId, readonly, pageNum};
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] == null) {
                attributes[i] = "";
            }
        }
        return attributes;
    }
    
    /**
     * Builds the template's options JSON; the ajax entries are added only in ajax mode, and any
     * exception yields an empty string.
     */
    public String getOptions(FormData formData) {
        try {
            JSONObject options = new JSONObject();
            
            if ("true".equals(getPropertyString("ajaxMode"))) {
                ajaxPrimaryKey = formData.getPrimaryKeyValue() != null ? formData.getPrimaryKeyValue() : "";
                ajaxProcessId = formData.getProcessId() != null ? formData.getProcessId() : "";
                
                options.put("contextPath", AppUtil.getRequestContextPath());
                AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                options.put("appId", appDef.getAppId());
                options.put("appVersion", appDef.getVersion().toString());
                options.put("serviceURL", getServiceUrl());
                options.put("primaryKey", ajaxPrimaryKey);
                options.put("processId", ajaxProcessId);
                options.put("ajaxMode", "true");
            }
            
            options.put("submitOnLastPage", getPropertyString("onlyAllowSubmitOnLastPage"));
            options.put("allowSubmitOnReadonly", getPropertyString("allowSubmitOnReadonly"));
            
            boolean isReadonly = FormUtil.isReadonly(this, formData);
            boolean isPersistableReadonly = FormUtil.isReadonly(this, formData, 2);
            options.put("readonly", isReadonly || isPersistableReadonly ? "true" : "false");
            
            return options.toString();
        } catch (Exception e) {}
        return "";
    }
    
    @Override
    public FormData formatDataForValidation(FormData formData) {
        // Only when both partiallyStore and storeMainFormOnPartiallyStore are on and the form data
        // has no key yet, a key is assigned in the same order as in actionPerformed.
        if ("true".equalsIgnoreCase(getPropertyString("partiallyStore")) && "true".equalsIgnoreCase(getPropertyString("storeMainFormOnPartiallyStore"))) {
            if (formData.getPrimaryKeyValue() == null || formData.getPrimaryKeyValue().isEmpty()) {
                // find the root form
                Form form = FormUtil.findRootForm(this);
                String primaryKey = form.getPrimaryKeyValue(formData);

                if (primaryKey == null || primaryKey.isEmpty()) {
                    if (formData.getRequestParameter(FormUtil.FORM_META_ORIGINAL_ID) != null && !formData.getRequestParameter(FormUtil.FORM_META_ORIGINAL_ID).isEmpty()) {
                        primaryKey = formData.getRequestParameter(FormUtil.FORM_META_ORIGINAL_ID);
                    } else {
                        primaryKey = UuidGenerator.getInstance().getUuid();
                    }
                }

                formData.setPrimaryKeyValue(primaryKey);
                formData.addRequestParameterValues(FormUtil.FORM_META_ORIGINAL_ID, new String[] { primaryKey });
                
                // find the parent id element
                Element parentIdElement = FormUtil.findElement(FormUtil.PROPERTY_ID, form, formData);
                if (parentIdElement != null) {
                    String paramName = FormUtil.getElementParameterName(parentIdElement);
                    formData.addRequestParameterValues(paramName, new String[] { primaryKey });

                    // check for readonly
                    if (parentIdElement instanceof HiddenField && FormUtil.isReadonly(parentIdElement, formData)) {
                        parentIdElement.setProperty(FormUtil.PROPERTY_VALUE, primaryKey);
                    }
                }
            }
        }
        return formData;
    }

    /**
     * Lists the plugin's stylesheet and script under the request context path for offline caching.
     */
    public Set<String> getOfflineStaticResources() {
        Set<String> urls = new HashSet<>();

        String cp = AppUtil.getRequestContextPath();
        urls.add(cp + "/plugin/org.prinevik.plugin.enterprise.MultiPagedForm/css/multiPagedForm.css");
        urls.add(cp + "/plugin/org.prinevik.plugin.enterprise.MultiPagedForm/js/jquery.multiPagedForm.js");

        return urls;
    }
}
