/*
 * Supplies a theme component named "tableComponent" in the data display category, with a constant
 * name, version and prefix. The label and description come from message lookups keyed on the name,
 * which also pass this class's name. getPropertyOptions and render each read one plugin resource
 * at a fixed path: a JSON property file and an HTML template.
 */
package org.prinevik.theme.lib;

import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.model.PropertyEditable;

public class TableComponent extends ExtDefaultPlugin implements PropertyEditable, themeComponent {

    @Override
    public String getName() {
        return "tableComponent";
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
        return AppUtil.readPluginResource(getClass().getName(), "/properties/theme/tableComponent.json", null, true, null);
    }

    @Override
    public String render() {
        return AppUtil.readPluginResource(getClass().getName(), "/resources/theme/templates/tableComponent.html", null, true, null);
    }

    @Override
    public String getPrefix() {
        // The prefix "jgt-table-" is returned as a literal, unlike the message keys, so it does
        // not follow changes to getName().
        return "jgt-table-";
    }
}
