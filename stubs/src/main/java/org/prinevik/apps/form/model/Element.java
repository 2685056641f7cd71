// Stand-in for the platform core's form element.
package org.prinevik.apps.form.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class Element extends ExtDefaultPlugin {

    private Collection<Element> children = new ArrayList<Element>();
    private Element parent;
    private FormBinder loadBinder;
    private FormBinder storeBinder;
    private FormBinder optionsBinder;
    private FormValidator validator;
    private String customParameterName;

    public abstract String renderTemplate(FormData formData, Map dataModel);

    /** The rows this element contributes for storing; none by default. */
    public FormRowSet formatData(FormData formData) {
        return null;
    }

    /** False when the element's values need no validation and storing (e.g. it is hidden). */
    public boolean continueValidation(FormData formData) {
        return true;
    }

    /** The element's HTML; includeMetaData is what the builder's view asks for. */
    public String render(FormData formData, boolean includeMetaData) {
        Map<String, Object> dataModel = new java.util.HashMap<String, Object>();
        dataModel.put("includeMetaData", includeMetaData);
        return renderTemplate(formData, dataModel);
    }

    /** True when the form data holds an error for this element or one below it. */
    public boolean hasError(FormData formData) {
        if (formData.getFormErrors().containsKey(org.prinevik.apps.form.service.FormUtil.getElementParameterName(this))) {
            return true;
        }
        Collection<Element> children = getChildren(formData);
        for (Element child : children != null ? children : getChildren()) {
            if (child.hasError(formData)) {
                return true;
            }
        }
        return false;
    }

    /** Names of fields the element adds at run time; none by default. */
    public java.util.Collection<String> getDynamicFieldNames() {
        return null;
    }

    /** Lets the element adjust the form data before validators run. */
    public FormData formatDataForValidation(FormData formData) {
        return formData;
    }

    /** The element's own check of its submitted value; accepts by default. */
    public Boolean selfValidate(FormData formData) {
        return true;
    }

    public Collection<Element> getChildren() {
        return children;
    }

    public void setChildren(Collection<Element> children) {
        this.children = children;
        for (Element child : children) {
            child.setParent(this);
        }
    }

    /** The children for this form data; containers that build theirs on demand override it. */
    public Collection<Element> getChildren(FormData formData) {
        return getChildren();
    }

    public Element getParent() {
        return parent;
    }

    public void setParent(Element parent) {
        this.parent = parent;
    }

    public FormBinder getLoadBinder() {
        return loadBinder;
    }

    public void setLoadBinder(FormBinder loadBinder) {
        this.loadBinder = loadBinder;
    }

    public FormBinder getStoreBinder() {
        return storeBinder;
    }

    public void setStoreBinder(FormBinder storeBinder) {
        this.storeBinder = storeBinder;
    }

    public FormBinder getOptionsBinder() {
        return optionsBinder;
    }

    public void setOptionsBinder(FormBinder optionsBinder) {
        this.optionsBinder = optionsBinder;
    }

    public FormValidator getValidator() {
        return validator;
    }

    public void setValidator(FormValidator validator) {
        this.validator = validator;
    }

    public String getCustomParameterName() {
        return customParameterName;
    }

    public void setCustomParameterName(String customParameterName) {
        this.customParameterName = customParameterName;
    }
}
