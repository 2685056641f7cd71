// Stand-in for the platform core's userview category: its properties (id, label, hide, ...) and menus.
package org.prinevik.apps.userview.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UserviewCategory {

    private Map<String, Object> properties = new HashMap<String, Object>();
    private Collection<UserviewMenu> menus = new ArrayList<UserviewMenu>();

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getPropertyString(String property) {
        Object value = properties.get(property);
        return value != null ? value.toString() : "";
    }

    public Collection<UserviewMenu> getMenus() {
        return menus;
    }

    public void setMenus(Collection<UserviewMenu> menus) {
        this.menus = menus;
    }
}
