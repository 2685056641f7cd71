/*
 * Supplies a theme component named "tabComponent" in the data display category. Its metadata is
 * constant. Its label and description are messages keyed by the name plus ".label" or ".desc". Its
 * editable property definitions and HTML template are read through AppUtil using this class's
 * name.
 */
package org.prinevik.theme.lib;

import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.model.PropertyEditable;

public class TabComponent extends ExtDefaultPlugin implements PropertyEditable, themeComponent {

    @Override
    public String getName() {
        return "tabComponent";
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
        return "tbuilder.category.dataDisplay";
    }

    @Override
    public String getPropertyOptions() {
        // The JSON file name matches getName(), but the path is a literal, so changing the name
        // does not change which file is read.
        return AppUtil.readPluginResource(getClass().getName(), "/properties/theme/tabComponent.json", null, true, null);
    }

    @Override
    public String render() {
        return AppUtil.readPluginResource(getClass().getName(), "/resources/theme/templates/tabComponent.html", null, true, null);
    }

    @Override
    public String getPrefix() {
        return "jgt-tab-";
    }
}
