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
