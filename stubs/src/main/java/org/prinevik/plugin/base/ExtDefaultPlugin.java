// Stand-in for the platform core: the usual base of a plugin, holding its property map.
// Subclasses implement getName/getVersion/getDescription and normally override getLabel,
// getClassName and getPropertyOptions (defaults here serve plugins that do not).
package org.prinevik.plugin.base;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtDefaultPlugin implements Plugin, org.prinevik.plugin.property.model.PropertyEditable {

    private Map<String, Object> properties = new HashMap<>();

    public String getLabel() {
        return getName();
    }

    public String getClassName() {
        return getClass().getName();
    }

    /** The JSON property definitions shown in the builder. */
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public String getI18nLabel() {
        return getLabel();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = (properties != null) ? properties : new HashMap<>();
    }

    public Object getProperty(String property) {
        return (properties != null) ? properties.get(property) : null;
    }

    public void setProperty(String property, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(property, value);
    }

    /** The property as a string; "" when it is not set. */
    public String getPropertyString(String property) {
        Object value = getProperty(property);
        return (value != null) ? value.toString() : "";
    }
}
