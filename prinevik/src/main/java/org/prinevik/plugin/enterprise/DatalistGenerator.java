/*
 * Builds a data list definition over a form's rows and saves it in the generator's app. generate
 * loads the form's JSON for labels, assembles the binder, columns and filters as JSON, and adds
 * the definition through the DAO. fields splits the property strings, and label searches the form
 * JSON depth-first, following formDefId references into other forms.
 * recursiveFindPreSelectedColumns is a separate static helper that gathers leaf field ids from a
 * form element tree.
 */
package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormButton;
import org.prinevik.apps.form.model.FormContainer;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.apps.generator.model.GeneratorResult;
import org.prinevik.commons.util.LogUtil;

/**
 * Generates a data list of a form's rows: the listId, listName, ";"-separated columns and filters
 * properties name the list and its fields, and extraBinderProperties (JSON members starting with
 * ",") is added to the binder's properties.
 */
public class DatalistGenerator extends GeneratorPlugin {

    /**
     * These class names are written into the generated JSON as plain strings. Every filter gets
     * the text field filter type with empty properties.
     */
    private static final String BINDER_CLASS = "org.prinevik.apps.datalist.lib.FormRowDataListBinder";
    private static final String FILTER_TYPE_CLASS = "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType";

    @Override
    public String getName() {
        return "Datalist Generator";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Used to generate a data list of a form";
    }

    @Override
    public String getExplanation() {
        return getDescription();
    }

    /**
     * Collects, in form order, the ids of the form's fields: elements with an id that are neither
     * containers nor buttons.
     */
    public static void recursiveFindPreSelectedColumns(Element element, Collection<String> ids) {
        if (element == null) {
            return;
        }
        for (Element child : element.getChildren()) {
            String id = child.getPropertyString("id");
            // Only leaves count: an element with children is skipped even when it is not a
            // container. Its children are still searched, so nested fields are collected in form
            // order.
            if (!(child instanceof FormContainer) && !(child instanceof FormButton) && child.getChildren().isEmpty() && !id.isEmpty()) {
                ids.add(id);
            }
            recursiveFindPreSelectedColumns(child, ids);
        }
    }

    /**
     * Adds the list; the result's item id is the list id, or null (with an error) when the id is
     * taken or the list cannot be made.
     */
    @Override
    public GeneratorResult generate() {
        GeneratorResult result = new GeneratorResult();
        String listId = getPropertyString("listId");
        try {
            DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            // A missing form leaves formDef null, so the next line throws and the catch below
            // reports the list as not generated.
            FormDefinition formDef = ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).loadById(getFormId(), getAppDefinition());
            JSONObject form = new JSONObject(formDef.getJson());

            // extraBinderProperties is pasted inside the braces as raw text, so it must begin with
            // a comma. For form id f1 and extra ,"x":"1" the binder properties become
            // {"formDefId":"f1","x":"1"}. Text that does not parse throws and is reported by the
            // catch.
            JSONObject binderProperties = new JSONObject("{\"formDefId\":" + JSONObject.quote(getFormId()) + getPropertyString("extraBinderProperties") + "}");
            JSONObject json = new JSONObject();
            json.put("id", listId);
            json.put("name", getPropertyString("listName"));
            json.put("binder", new JSONObject().put("className", BINDER_CLASS).put("properties", binderProperties));

            JSONArray columns = new JSONArray();
            for (String field : fields("columns")) {
                // Ids come from the array length before each put. So columns "name; ;age" give
                // column_0 for name and column_1 for age, since fields drops the blank entry.
                columns.put(new JSONObject().put("id", "column_" + columns.length()).put("name", field).put("label", label(form, field)).put("sortable", "true"));
            }
            json.put("columns", columns);

            JSONArray filters = new JSONArray();
            for (String field : fields("filters")) {
                filters.put(new JSONObject().put("id", "filter_" + filters.length()).put("name", field).put("label", label(form, field))
                        .put("type", new JSONObject().put("className", FILTER_TYPE_CLASS).put("properties", new JSONObject())));
            }
            json.put("filters", filters);

            DatalistDefinition datalistDef = new DatalistDefinition();
            datalistDef.setId(listId);
            datalistDef.setName(getPropertyString("listName"));
            datalistDef.setJson(json.toString());
            datalistDef.setAppDefinition(getAppDefinition());
            // The empty check comes first, so add is never called with an empty id. A false from
            // add is reported as taken, and no item id is set.
            if (!listId.isEmpty() && datalistDefinitionDao.add(datalistDef)) {
                result.setItemId(listId);
                result.setMessage("List " + listId + " generated");
            } else {
                result.setError(true);
                result.setMessage("List id " + listId + " is empty or taken");
            }
        } catch (Exception e) {
            result.setError(true);
            result.setMessage("Not able to generate list " + listId);
            LogUtil.error(getClassName(), e, "Not able to generate list " + listId);
        }
        return result;
    }

    /** The non-empty names in the ";"-separated property. */
    protected java.util.List<String> fields(String property) {
        java.util.List<String> fields = new java.util.ArrayList<String>();
        // Blank and whitespace-only entries are dropped and the rest trimmed, so an empty property
        // gives an empty list.
        for (String field : getPropertyString(property).split(";")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /** The label of the field in the form definition's JSON or in a form its elements name by formDefId, else the field name. */
    protected String label(JSONObject element, String field) {
        JSONObject properties = element.optJSONObject("properties");
        // A label is taken only when this element's id matches the field and its label is
        // non-empty; otherwise the search goes on.
        if (properties != null && field.equals(properties.optString("id")) && !properties.optString("label").isEmpty()) {
            return properties.optString("label");
        }
        if (properties != null && !properties.optString("formDefId").isEmpty()) {
            FormDefinition subForm = ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).loadById(properties.optString("formDefId"), getAppDefinition());
            // A referenced form that cannot be loaded or has no JSON counts as not found. The
            // subform is read again for every field looked up.
            String label = subForm != null && subForm.getJson() != null ? label(new JSONObject(subForm.getJson()), field) : field;
            // Not found is signalled by getting the field name back, so a label equal to the field
            // name is treated like no label and the search continues.
            if (!label.equals(field)) {
                return label;
            }
        }
        JSONArray children = element.optJSONArray("elements");
        // Children are searched in order, and the first one that yields a different label wins.
        for (int i = 0; children != null && i < children.length(); i++) {
            String label = label(children.getJSONObject(i), field);
            if (!label.equals(field)) {
                return label;
            }
        }
        return field;
    }
}
