// Stand-in for the platform core's page component: an element of a userview page with its userview, request parameters, parent and children.
package org.prinevik.apps.userview.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class PageComponent extends ExtDefaultPlugin {

    private Userview userview;
    private Map requestParameters = new HashMap();
    private PageComponent parent;
    private Collection<PageComponent> children = new ArrayList<PageComponent>();

    public abstract String getCategory();

    public abstract String getIcon();

    /** The component's HTML in the page (or the page builder when isBuilder). */
    public abstract String render(String id, String cssClass, String style, String attr, boolean isBuilder);

    /** The drag HTML the page builder's palette shows; none by default. */
    public String getBuilderJavaScriptTemplate() {
        return null;
    }

    public Userview getUserview() {
        return userview;
    }

    public void setUserview(Userview userview) {
        this.userview = userview;
    }

    public Map getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(Map requestParameters) {
        this.requestParameters = requestParameters;
    }

    /** A request parameter as a string (the first of several values); "" when absent. */
    public String getRequestParameterString(String name) {
        Object value = requestParameters != null ? requestParameters.get(name) : null;
        if (value instanceof String[]) {
            value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
        }
        return value != null ? value.toString() : "";
    }

    public void setParent(PageComponent parent) {
        this.parent = parent;
    }

    public Collection<PageComponent> getChildren() {
        return children;
    }

    public void setChildren(Collection<PageComponent> children) {
        this.children = children;
    }
}
