// Stand-in for the platform core's userview: its properties (id, name, ...), categories and the current menu.
package org.prinevik.apps.userview.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Userview {

    private Map<String, Object> properties = new HashMap<String, Object>();
    private Collection<UserviewCategory> categories = new ArrayList<UserviewCategory>();
    private UserviewMenu current;

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getPropertyString(String property) {
        Object value = properties.get(property);
        return value != null ? value.toString() : "";
    }

    public Collection<UserviewCategory> getCategories() {
        return categories;
    }

    public void setCategories(Collection<UserviewCategory> categories) {
        this.categories = categories;
    }

    /** The menu being shown; null when none is selected. */
    public UserviewMenu getCurrent() {
        return current;
    }

    public void setCurrent(UserviewMenu current) {
        this.current = current;
    }
}
