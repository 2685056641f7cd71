/*
 * Supplies a theme component in the "tbuilder.category.dataEntry" category. The name, version and
 * prefix are fixed strings. The label and description are messages looked up by keys built from
 * the name. The property options JSON and the HTML template come from plugin resources whose file
 * names repeat that name, so renaming the component means renaming those keys and files too.
 */
package org.prinevik.theme.lib;

import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.model.PropertyEditable;

public class RadioComponent extends ExtDefaultPlugin implements PropertyEditable, themeComponent {

    @Override
    public String getName() {
        return "radioComponent";
    }

    @Override
    public String getVersion() {
        return "9.0-SNAPSHOT";
    }

    @Override
    public String getDescription() {
        // Here the key resolves to "radioComponent.desc", and getLabel builds
        // "radioComponent.label" the same way.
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
        return "tbuilder.category.dataEntry";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/theme/radioComponent.json", null, true, null);
    }

    @Override
    public String render() {
        return AppUtil.readPluginResource(getClass().getName(), "/resources/theme/templates/radioComponent.html", null, true, null);
    }

    @Override
    public String getPrefix() {
        return "jgt-radio-";
    }
}
