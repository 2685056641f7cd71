/*
 * Supplies a theme component named "typographyComponent" in the general category. Its methods
 * either return fixed strings or delegate. Messages are looked up with keys formed from getName().
 * The property options and markup are loaded from resources under /properties/theme and
 * /resources/theme/templates that carry the same name.
 */
package org.prinevik.theme.lib;

import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.model.PropertyEditable;

public class TypographyComponent extends ExtDefaultPlugin implements PropertyEditable, themeComponent {

    @Override
    public String getName() {
        return "typographyComponent";
    }

    @Override
    public String getVersion() {
        return "9.0-SNAPSHOT";
    }

    @Override
    public String getDescription() {
        // getName() is called rather than a literal, so the keys become "typographyComponent.desc"
        // here and "typographyComponent.label" in getLabel.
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
        return "tbuilder.category.general";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/theme/typographyComponent.json", null, true, null);
    }

    @Override
    public String render() {
        return AppUtil.readPluginResource(getClass().getName(), "/resources/theme/templates/typographyComponent.html", null, true, null);
    }

    @Override
    public String getPrefix() {
        // The prefix is the shortened "jgt-tpgh-" rather than being built from the name.
        return "jgt-tpgh-";
    }
}
