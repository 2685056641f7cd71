// Stand-in for the platform core's form service: builds element trees from form JSON and runs their load binders.
package org.prinevik.apps.form.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.form.lib.SubForm;
import org.prinevik.apps.form.lib.WorkflowFormBinder;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadBinder;
import org.prinevik.apps.form.model.FormValidator;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.service.PropertyUtil;

public class FormService {

    private final PluginManager pluginManager;

    public FormService(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /** The element tree of {"className", "properties", "elements", "loadBinder", "storeBinder", "optionsBinder", "validator"} objects. */
    public Element createElementFromJson(String json) {
        return build(new JSONObject(json));
    }

    private Element build(JSONObject obj) {
        Element element = (Element) pluginManager.getPlugin(obj.getString("className"));
        JSONObject props = obj.optJSONObject("properties");
        set(element, props);
        element.setLoadBinder(binder(part(obj, props, "loadBinder"), element));
        element.setStoreBinder(binder(part(obj, props, "storeBinder"), element));
        element.setOptionsBinder(binder(part(obj, props, "optionsBinder"), element));
        element.setValidator((FormValidator) plugin(part(obj, props, "validator")));
        // a form with a table and no binder of its own gets the platform's default binder over that table
        if (element instanceof Form && !element.getPropertyString(FormUtil.PROPERTY_TABLE_NAME).isEmpty()) {
            if (element.getLoadBinder() == null) {
                element.setLoadBinder(defaultBinder(element));
            }
            if (element.getStoreBinder() == null) {
                element.setStoreBinder(defaultBinder(element));
            }
        }
        JSONArray elements = obj.optJSONArray("elements");
        Collection<Element> children = new ArrayList<Element>();
        for (int i = 0; elements != null && i < elements.length(); i++) {
            children.add(build(elements.getJSONObject(i)));
        }
        element.setChildren(children);
        return element;
    }

    /** A binder or validator of the element: at the top of its definition, or among its properties as the platform saves it. */
    private static JSONObject part(JSONObject obj, JSONObject props, String key) {
        return obj.has(key) ? obj.optJSONObject(key) : props != null ? props.optJSONObject(key) : null;
    }

    /** Sets the definition's properties as the platform hands them on: objects as Maps, arrays as Object[]. */
    private static void set(ExtDefaultPlugin plugin, JSONObject props) {
        if (props != null) {
            for (Map.Entry<String, Object> e : PropertyUtil.getProperties(props).entrySet()) {
                plugin.setProperty(e.getKey(), e.getValue());
            }
        }
    }

    private ExtDefaultPlugin plugin(JSONObject obj) {
        if (obj == null || obj.optString("className").isEmpty()) {
            return null;
        }
        ExtDefaultPlugin plugin = (ExtDefaultPlugin) pluginManager.getPlugin(obj.getString("className"));
        set(plugin, obj.optJSONObject("properties"));
        return plugin;
    }

    private FormBinder binder(JSONObject obj, Element element) {
        FormBinder binder = (FormBinder) plugin(obj);
        if (binder != null) {
            binder.setElement(element);
        }
        return binder;
    }

    private static FormBinder defaultBinder(Element element) {
        FormBinder binder = new WorkflowFormBinder();
        binder.setElement(element);
        return binder;
    }

    /** Stores, through each store binder in the element's tree, the rows collected for it. */
    public FormData storeElementData(Form form, Element element, FormData formData) {
        if (element.getStoreBinder() instanceof org.prinevik.apps.form.model.FormStoreBinder) {
            org.prinevik.apps.form.model.FormStoreBinder binder = (org.prinevik.apps.form.model.FormStoreBinder) element.getStoreBinder();
            if (formData.getStoreBinderData(binder) != null) {
                binder.store(element, formData.getStoreBinderData(binder), formData);
            }
        }
        for (Element child : element.getChildren()) {
            storeElementData(form, child, formData);
        }
        return formData;
    }

    /** Copies the request's parameters into the form data. */
    public FormData retrieveFormDataFromRequest(FormData formData, jakarta.servlet.http.HttpServletRequest request) {
        for (java.util.Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            formData.addRequestParameterValues(e.getKey(), e.getValue());
        }
        return formData;
    }

    /** Runs the load binders in the form's tree with the form's primary key (a sub form's own one) and keeps their rows. */
    public Form loadFormData(Form form, FormData formData) {
        String primaryKey = form.getParent() instanceof SubForm ? ((SubForm) form.getParent()).getPrimaryKeyValue(formData) : formData.getPrimaryKeyValue();
        load(form, primaryKey, formData);
        return form;
    }

    /** Runs the load binders in the form's tree with the form data's primary key; the data holds their rows. */
    public FormData executeFormLoadBinders(Form form, FormData formData) {
        loadFormData(form, formData);
        return formData;
    }

    private void load(Element element, String primaryKey, FormData formData) {
        if (element.getLoadBinder() instanceof FormLoadBinder) {
            formData.setLoadBinderData(element.getLoadBinder(), ((FormLoadBinder) element.getLoadBinder()).load(element, primaryKey, formData));
        }
        for (Element child : element.getChildren()) {
            load(child, primaryKey, formData);
        }
    }
}
