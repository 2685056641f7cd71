// Stand-in for the platform core's userview menu plugin type: the userview, key and request it renders for.
package org.prinevik.apps.userview.model;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class UserviewMenu extends ExtDefaultPlugin {

    private Userview userview;
    private String key;
    private Map requestParameters = new HashMap();

    public abstract String getCategory();

    public abstract String getIcon();

    public abstract String getRenderPage();

    public abstract boolean isHomePageSupported();

    public abstract String getDecoratedMenu();

    public Userview getUserview() {
        return userview;
    }

    public void setUserview(Userview userview) {
        this.userview = userview;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(Map requestParameters) {
        this.requestParameters = requestParameters;
    }

    /** The first value of a request parameter as a string; "" when absent. */
    public String getRequestParameterString(String name) {
        Object value = requestParameters != null ? requestParameters.get(name) : null;
        if (value instanceof String[]) {
            value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
        }
        return value != null ? value.toString() : "";
    }

    /** The URLs the menu's page needs offline; a menu adds its own to this set. */
    public java.util.Set<String> getOfflineCacheUrls() {
        return new java.util.HashSet<String>();
    }

    /** The help page of this plugin type; none in the stand-in. */
    public String getHelpLink() {
        return null;
    }
}
