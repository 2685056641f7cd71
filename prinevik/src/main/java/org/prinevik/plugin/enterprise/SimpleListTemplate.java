/*
 * Registers a datalist template labelled List - Simple, whose property options come from a bundled
 * JSON resource and whose markup is the bundled simpleListTemplate.ftl, loaded through the
 * inherited getTemplate with only the template path supplied.
 */
package org.prinevik.plugin.enterprise;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataListTemplate;

public class SimpleListTemplate extends DataListTemplate {

    @Override
    public String getName() {
        return "SimpleListTemplate";
    }

    @Override
    public String getVersion() {
        return "8.0.0";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLabel() {
        return "List - Simple";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/simpleListTemplate.json", null, true, null);
    }

    @Override
    public String getTemplate() {
        return getTemplate(null, "/templates/simpleListTemplate.ftl", null);
    }
}
