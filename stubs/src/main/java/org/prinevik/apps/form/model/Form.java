// Stand-in for the platform core's form: the root element of a form's element tree.
package org.prinevik.apps.form.model;

import java.util.Map;

public class Form extends Element {

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        // a form given a url posts to it
        String action = getPropertyString("url").isEmpty() ? "" : " action=\"" + getPropertyString("url").replace("&", "&amp;").replace("\"", "&quot;") + "\" method=\"post\"";
        StringBuilder html = new StringBuilder("<form id=\"" + getPropertyString("id") + "\"" + action + ">");
        for (Element child : getChildren()) {
            html.append(child.renderTemplate(formData, dataModel));
        }
        return html.append("</form>").toString();
    }

    /** The form's record id: its id field's value, else the form data's primary key. */
    public String getPrimaryKeyValue(FormData formData) {
        Element id = org.prinevik.apps.form.service.FormUtil.findElement("id", this, formData);
        String value = id != null ? org.prinevik.apps.form.service.FormUtil.getElementPropertyValue(id, formData) : "";
        return !value.isEmpty() ? value : formData.getPrimaryKeyValue();
    }

    @Override
    public String getName() {
        return "Form";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "Form";
    }
}
