/*
 * Lets a user pick several option values and saves them as one text value. For rendering,
 * renderTemplate hands the template four things: the option list from getOptionMap, the current
 * values, the validator decoration and the read-only flag. On submit, formatData reads the same
 * element values through FormUtil and joins them into a single-row set keyed by the element id.
 * The options are rebuilt on every call, so binder-loaded options reflect the current data each
 * time the field is rendered.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;

/**
 * A select box in which several values can be chosen; they are stored as one ";" separated value.
 * Its options are the "options" property (rows of value and label) followed by the rows its
 * options binder loads.
 */
public class MultiSelectBox extends Element implements FormBuilderPaletteElement {

    @Override
    public String getName() {
        return "Multi Select Box";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Select box of several values";
    }

    @Override
    public String getLabel() {
        return "Multi Select Box";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/multiSelectBox.json", null, true, null);
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        dataModel.put("options", getOptionMap(formData));
        // The chosen values are wrapped as a list so the template can test whether each option is
        // selected.
        dataModel.put("values", Arrays.asList(FormUtil.getElementPropertyValues(this, formData)));
        dataModel.put("decoration", FormUtil.getElementValidatorDecoration(this, formData));
        dataModel.put("readonly", FormUtil.isReadonly(this, formData));
        return FormUtil.generateElementHtml(this, formData, "multiSelectBox.ftl", dataModel);
    }

    /** The chosen values joined by ";". */
    @Override
    public FormRowSet formatData(FormData formData) {
        String id = getPropertyString(FormUtil.PROPERTY_ID);
        // Without an id there is no column to write to, so the element contributes nothing to the
        // store.
        if (id.isEmpty()) {
            return null;
        }
        String[] values = FormUtil.getElementPropertyValues(this, formData);
        FormRow row = new FormRow();
        // For example, values ["a","b"] give "a;b". No values give an empty string, which is still
        // stored.
        row.setProperty(id, String.join(";", values));
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        return rows;
    }

    /** The options: the "options" property's rows, then those of the options binder. */
    protected Collection<Map> getOptionMap(FormData formData) {
        List<Map> options = new ArrayList<Map>();
        Object property = getProperty("options");
        // The options may arrive as a collection or as an array of rows. Any other type adds no
        // static options. Each element is cast to Map, so every element must be a map.
        if (property instanceof Collection) {
            options.addAll((Collection<Map>) property);
        } else if (property instanceof Object[]) {
            for (Object o : (Object[]) property) {
                options.add((Map) o);
            }
        }
        // When no options binder is set, instanceof is false and only the static options remain.
        if (getOptionsBinder() instanceof FormLoadOptionsBinder) {
            // The binder is called with a null primary key, so the options it loads do not depend
            // on the record being edited.
            FormRowSet rows = ((FormLoadOptionsBinder) getOptionsBinder()).load(this, null, formData);
            if (rows != null) {
                // Binder rows go after the static ones and are not merged with them, so a value
                // present in both appears twice.
                options.addAll(rows);
            }
        }
        return options;
    }

    @Override
    public String getFormBuilderTemplate() {
        return "<label class='label'>" + getLabel() + "</label><select multiple='multiple'><option>Option</option></select>";
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 700;
    }

    @Override
    public String getFormBuilderIcon() {
        return "<i class=\"fas fa-list\"></i>";
    }
}
