/*
 * Supplies a theme component named "wizardComponent" in the navigation category. The version,
 * category and prefix are constants. The label and description are messages keyed by the name with
 * ".label" or ".desc" appended. The property definitions and the HTML returned by render are read
 * from plugin resources whose paths are written out in full.
 */
package org.prinevik.theme.lib;

import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.model.PropertyEditable;

public class WizardComponent extends ExtDefaultPlugin implements PropertyEditable, themeComponent {

    @Override
    public String getName() {
        return "wizardComponent";
    }

    @Override
    public String getVersion() {
        return "9.0-SNAPSHOT";
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), null);
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), null);
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getCategory() {
        return "tbuilder.category.navigation";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/theme/wizardComponent.json", null, true, null);
    }

    @Override
    public String render() {
        // Returns the template text as read, without filling in any values, and does not apply the
        // prefix from getPrefix.
        return AppUtil.readPluginResource(getClass().getName(), "/resources/theme/templates/wizardComponent.html", null, true, null);
    }

    @Override
    public String getPrefix() {
        return "jgt-wizard-";
    }
}
