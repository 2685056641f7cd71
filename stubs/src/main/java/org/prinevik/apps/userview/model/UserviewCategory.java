// Stand-in for the platform core's userview category: its properties and its menus.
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

    public Collection<UserviewMenu> getMenus() {
        return menus;
    }

    public void setMenus(Collection<UserviewMenu> menus) {
        this.menus = menus;
    }
}
