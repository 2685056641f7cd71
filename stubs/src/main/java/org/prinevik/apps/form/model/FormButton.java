// Stand-in for the platform core's form button: an element that acts when the form is submitted with it.
package org.prinevik.apps.form.model;

public abstract class FormButton extends Element {

    public abstract FormData actionPerformed(Form form, FormData formData);

    /** True when the form was submitted with this button. */
    public boolean isActive(Form form, FormData formData) {
        return formData.getRequestParameter(org.prinevik.apps.form.service.FormUtil.getElementParameterName(this)) != null;
    }
}
