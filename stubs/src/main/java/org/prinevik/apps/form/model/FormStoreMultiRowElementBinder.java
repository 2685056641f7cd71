// Stand-in for the platform core's binder interface.
package org.prinevik.apps.form.model;

public interface FormStoreMultiRowElementBinder {

    FormRowSet store(Element element, FormRowSet rows, FormData formData);
}
