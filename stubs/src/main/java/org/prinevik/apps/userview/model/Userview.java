// Stand-in for the platform core's userview: its properties (id, name, ...).
package org.prinevik.apps.userview.model;

import java.util.HashMap;
import java.util.Map;

public class Userview {

    private Map<String, Object> properties = new HashMap<String, Object>();

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getPropertyString(String property) {
        Object value = properties.get(property);
        return value != null ? value.toString() : "";
    }
}
