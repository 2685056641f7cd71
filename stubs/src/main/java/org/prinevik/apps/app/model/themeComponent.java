// Stand-in for the platform core's theme builder component type.
package org.prinevik.apps.app.model;

public interface themeComponent {

    String getClassName();

    String getLabel();

    String getCategory();

    String getPropertyOptions();

    /** The component's markup for the theme builder. */
    String render();

    /** The CSS class prefix of the component's markup. */
    String getPrefix();
}
