// Stand-in for the platform core's form validator plugin type.
package org.prinevik.apps.form.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class FormValidator extends ExtDefaultPlugin {

    /** True when the values pass; an error for the element goes on the form data otherwise. */
    public abstract boolean validate(Element element, FormData data, String[] values);

    /** The marker shown beside a validated field. */
    public String getElementDecoration() {
        return "";
    }

    /** The marker for the element in the form being shown; the plain marker unless a validator knows better. */
    public String getElementDecoration(Element element, FormData data) {
        return getElementDecoration();
    }
}
