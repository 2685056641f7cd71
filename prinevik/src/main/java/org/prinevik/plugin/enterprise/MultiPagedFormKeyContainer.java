package org.prinevik.plugin.enterprise;

import java.util.Map;

import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.service.FormUtil;

/**
 * Holds a hidden field for each page key (the page's parentSubFormId) that the main form does not
 * have itself, so the key is submitted and kept while the user moves between pages.
 */
public class MultiPagedFormKeyContainer extends Element {

    @Override
    public String getName() {
        return "Multi Paged Form Key Container";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Keeps the page keys of the Multi Paged Form";
    }

    /** Adds a hidden field for the key unless the form already has a field with that id. */
    public void addKeyElement(String id, FormData formData) {
        if (id == null || id.isEmpty() || FormUtil.findElement(id, FormUtil.findRootForm(getParent()), formData) != null
                || FormUtil.findElement(id, this, formData) != null) {
            return;
        }
        HiddenField field = new HiddenField();
        field.setProperty("id", id);
        field.setParent(this);
        getChildren().add(field);
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        StringBuilder html = new StringBuilder();
        for (Element child : getChildren()) {
            html.append(child.renderTemplate(formData, dataModel));
        }
        return html.toString();
    }
}
