// Stand-in for the platform core's sub form element: holds the form named by formDefId and stores its data.
package org.prinevik.apps.form.lib;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;

public class SubForm extends Element {

    /** The child form, built from its definition in the current app the first time. */
    public Collection<Element> getChildren(FormData formData) {
        if (getChildren().isEmpty() && !getPropertyString("formDefId").isEmpty()) {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            FormDefinition def = appDef != null ? ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).loadById(getPropertyString("formDefId"), appDef) : null;
            if (def != null) {
                Element form = ((FormService) AppUtil.getApplicationContext().getBean("formService")).createElementFromJson(def.getJson());
                setChildren(new java.util.ArrayList<Element>(List.of(form)));
            }
        }
        return getChildren();
    }

    /** The value of the parent form's field named by parentSubFormId, else the parent form's primary key. */
    public String getPrimaryKeyValue(FormData formData) {
        String parentField = getPropertyString("parentSubFormId");
        Element e = parentField.isEmpty() ? null : FormUtil.findElement(parentField, FormUtil.findRootForm(this), formData);
        if (e != null) {
            return FormUtil.getElementPropertyValue(e, formData);
        }
        return formData != null ? formData.getPrimaryKeyValue() : null;
    }

    /** Gives each element under the given one the parameter name prefix_id. */
    protected void updateElementParameterNames(Element element, String prefix) {
        for (Element child : element.getChildren()) {
            child.setCustomParameterName(prefix + "_" + child.getPropertyString("id"));
            updateElementParameterNames(child, prefix);
        }
    }

    /** Stores the child form's values as one row through the child form's store binder, else in its table. */
    @Override
    public FormRowSet formatData(FormData formData) {
        Collection<Element> children = getChildren(formData);
        if (children == null || children.isEmpty()) {
            return null;
        }
        Form form = (Form) children.iterator().next();
        FormRow row = new FormRow();
        collect(form, formData, row);
        String primaryKey = getPrimaryKeyValue(formData);
        if (primaryKey != null && !primaryKey.isEmpty()) {
            row.setId(primaryKey);
        }
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        if (form.getStoreBinder() instanceof FormStoreBinder) {
            ((FormStoreBinder) form.getStoreBinder()).store(form, rows, formData);
        } else {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            ((AppService) AppUtil.getApplicationContext().getBean("appService")).storeFormData(appDef.getAppId(), appDef.getVersion().toString(), getPropertyString("formDefId"), rows, primaryKey != null && !primaryKey.isEmpty() ? primaryKey : null);
        }
        return null;
    }

    private void collect(Element element, FormData formData, FormRow row) {
        for (Element child : element.getChildren()) {
            String id = child.getPropertyString("id");
            if (!id.isEmpty() && child.continueValidation(formData)) {
                row.setProperty(id, String.join(";", FormUtil.getElementPropertyValues(child, formData)));
            }
            collect(child, formData, row);
        }
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        StringBuilder html = new StringBuilder("<div class=\"subform-container\">");
        for (Element child : getChildren(formData)) {
            html.append(child.renderTemplate(formData, dataModel));
        }
        return html.append("</div>").toString();
    }

    @Override
    public String getName() {
        return "Subform";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "Subform";
    }
}
