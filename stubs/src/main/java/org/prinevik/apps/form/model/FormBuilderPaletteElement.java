// Stand-in for the platform core: an element offered in the form builder's palette.
package org.prinevik.apps.form.model;

public interface FormBuilderPaletteElement {

    String getFormBuilderTemplate();

    String getFormBuilderCategory();

    int getFormBuilderPosition();

    String getFormBuilderIcon();
}
