/*
 * Supplies a theme component named "uploadComponent" in the data entry category. Fixed strings
 * give its name, version, category and prefix. Its label and description resolve through the
 * message keys "uploadComponent.label" and "uploadComponent.desc". render returns an HTML template
 * read as a plugin resource, and getPropertyOptions reads a JSON file of editable properties.
 */
package org.prinevik.theme.lib;

import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.model.PropertyEditable;

public class UploadComponent extends ExtDefaultPlugin implements PropertyEditable, themeComponent {

    @Override
    public String getName() {
        return "uploadComponent";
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
        // Uses the runtime class, so a subclass would report its own name here and in the message
        // lookups and resource reads that pass it.
        return this.getClass().getName();
    }

    @Override
    public String getCategory() {
        return "tbuilder.category.dataEntry";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/theme/uploadComponent.json", null, true, null);
    }

    @Override
    public String render() {
        return AppUtil.readPluginResource(getClass().getName(), "/resources/theme/templates/uploadComponent.html", null, true, null);
    }

    @Override
    public String getPrefix() {
        return "jgt-upload-";
    }
}
