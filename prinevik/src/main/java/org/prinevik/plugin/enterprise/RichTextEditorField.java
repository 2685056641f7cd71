/*
 * Form element whose template renders the rich text editor. formatData hands the posted value on
 * unchanged, under the element's id, as a single row. The palette methods give the form builder a
 * plain labelled textarea as a placeholder, in the Enterprise category at position 800.
 */
package org.prinevik.plugin.enterprise;

import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;

/**
 * A text area edited as rich text: its value is HTML, stored as it is posted. An editable field
 * holds the HTML (escaped) in a text area for the browser's editor; a readonly one shows it as HTML.
 */
public class RichTextEditorField extends Element implements FormBuilderPaletteElement {

    @Override
    public String getName() {
        return "Rich Text Editor";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Text area edited as rich text";
    }

    @Override
    public String getLabel() {
        return "Rich Text Editor";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/richTextEditorField.json", null, true, null);
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        // The readonly flag and the validator's decoration go into the model before the HTML is
        // generated, because the template reads both when it builds the editable or the read-only
        // view.
        dataModel.put("readonly", FormUtil.isReadonly(this, formData));
        dataModel.put("decoration", FormUtil.getElementValidatorDecoration(this, formData));
        return FormUtil.generateElementHtml(this, formData, "richTextEditorField.ftl", dataModel);
    }

    @Override
    public FormRowSet formatData(FormData formData) {
        String id = getPropertyString(FormUtil.PROPERTY_ID);
        // Without an id there is no column to store the value under, so null is returned instead
        // of a row set.
        if (id.isEmpty()) {
            return null;
        }
        FormRow row = new FormRow();
        // The value goes into the row as FormUtil reads it from the submission, with no change
        // made here.
        row.setProperty(id, FormUtil.getElementPropertyValue(this, formData));
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        return rows;
    }

    @Override
    public String getFormBuilderTemplate() {
        // The builder canvas shows only the label and an empty textarea, not the editor itself.
        return "<label class='label'>" + getLabel() + "</label><textarea></textarea>";
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        // 800 is this element's sort position within its palette category.
        return 800;
    }

    @Override
    public String getFormBuilderIcon() {
        return "<i class=\"fas fa-paragraph\"></i>";
    }
}
