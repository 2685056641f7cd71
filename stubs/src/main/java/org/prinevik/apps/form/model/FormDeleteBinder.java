// Stand-in for the platform core's binder interface.
package org.prinevik.apps.form.model;

public interface FormDeleteBinder {

    void delete(Element element, FormRowSet rows, FormData formData, boolean deleteGrid, boolean deleteSubform, boolean abortProcess, boolean deleteFiles);
}
