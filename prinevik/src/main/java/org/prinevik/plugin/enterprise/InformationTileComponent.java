package org.prinevik.plugin.enterprise;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.apps.userview.model.PageComponent;
import org.prinevik.plugin.base.PluginWebSupport;

/**
 * Page component showing an information tile: its "template" property with each {{name}}
 * placeholder filled with a value. Subclasses serve their own resources through webService.
 */
public abstract class InformationTileComponent extends PageComponent implements PluginWebSupport {

    private static final Pattern VARIABLE = Pattern.compile("\\{\\{([A-Za-z0-9_]+)\\}\\}");

    /**
     * Renders the template filled from the component's own properties inside a div carrying the
     * given attributes, id and class, followed by the style.
     */
    @Override
    public String render(String id, String cssClass, String style, String attr, boolean isBuilder) {
        String tile = fillVariables(getPropertyString("template"), null, isBuilder);
        return "<div " + attr + " id=\"" + id + "\" class=\"" + cssClass + "\">" + tile + style + "</div>";
    }

    /**
     * Replaces each {{name}} in the template with getValue(name, properties, isBuilder); a null
     * map stands for the component's own properties.
     */
    protected String fillVariables(String template, Map properties, boolean isBuilder) {
        Matcher m = VARIABLE.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(getValue(m.group(1), properties, isBuilder)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The value of key in the given properties (the component's own when null); a key the given
     * map does not hold falls back to the component's own property, and an unset one gives "".
     */
    public String getValue(String key, Map properties, boolean isBuilder) {
        if (properties == null) {
            properties = getProperties();
        }
        Object value = properties.containsKey(key) ? properties.get(key) : getProperty(key);
        return value != null ? value.toString() : "";
    }
}
