/*
 * Form validator that passes only when this field's submitted values equal those of another field,
 * named by the fieldId property and searched for in the root form. A missing compare field counts
 * as a mismatch, and any failure records the errorMsg property against this field.
 */
package org.prinevik.plugin.enterprise;

import java.util.Arrays;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormValidator;
import org.prinevik.apps.form.service.FormUtil;

public class EqualValueValidator extends FormValidator {

    @Override
    public boolean validate(Element element, FormData data, String[] values) {
        Boolean result = true;

        String id = FormUtil.getElementParameterName(element);

        String errorMsg = getPropertyString("errorMsg");
        String fieldId = getPropertyString("fieldId");

        Form form = FormUtil.findRootForm(element);
        Element elementCompare = FormUtil.findElement(fieldId, form, data);

        if(elementCompare != null) {
            String[] compareValues = FormUtil.getElementPropertyValues(elementCompare, data);
            // Arrays.equals compares length and each entry in order, so {"a","b"} differs from
            // {"b","a"}, and two null arrays count as equal.
            result = Arrays.equals(values, compareValues);
        } else {
            result = false;
        }

        if (!result) {
            data.addFormError(id, errorMsg);
        } 

        return result;
    }
    
    /**
     * Borrows the validator decoration of the compared field. Null is returned when this element's
     * id equals fieldId ignoring case, or when that field is not found.
     */
    public String getElementDecoration(Element element, FormData data) {
        String id = element.getPropertyString("id");
        String fieldId = getPropertyString("fieldId");
        
        if(!id.equalsIgnoreCase(fieldId)) {
            Form form = FormUtil.findRootForm(element);
            Element elementCompare = FormUtil.findElement(fieldId, form, data);
            if(elementCompare != null) {
                return FormUtil.getElementValidatorDecoration(elementCompare, data);
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return "Equal Value Validator";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Check the equality value of 2 fields.";
    }

    @Override
    public String getLabel() {
        return "Equal Value Validator";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/equalValueValidator.json", null, true, "message/form/EqualValueValidator");
    }
}
