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

    /** The form's HTML; includeMetaData is what the builder's view asks for. */
    public String render(FormData formData, boolean includeMetaData) {
        Map<String, Object> dataModel = new java.util.HashMap<String, Object>();
        dataModel.put("includeMetaData", includeMetaData);
        return renderTemplate(formData, dataModel);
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
