// Stand-in for the platform core's form: the root element of a form's element tree.
package org.prinevik.apps.form.model;

import java.util.Map;

public class Form extends Element {

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        StringBuilder html = new StringBuilder("<form id=\"" + getPropertyString("id") + "\">");
        for (Element child : getChildren()) {
            html.append(child.renderTemplate(formData, dataModel));
        }
        return html.append("</form>").toString();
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
