// Stand-in for the platform core's binder interface.
package org.prinevik.apps.form.model;

public interface FormLoadMultiRowElementBinder {

    FormRowSet load(Element element, String primaryKey, FormData formData);
}
