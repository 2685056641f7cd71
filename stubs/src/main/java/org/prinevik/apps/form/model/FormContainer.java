// Stand-in for the platform core: marks an element that holds other elements.
package org.prinevik.apps.form.model;

public interface FormContainer {
}
