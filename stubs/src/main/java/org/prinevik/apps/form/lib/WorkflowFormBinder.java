// Stand-in for the platform core's default form binder: a form's row in the form's own table (tableName) in the platform database.
package org.prinevik.apps.form.lib;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.UuidGenerator;

public class WorkflowFormBinder extends FormBinder implements FormLoadBinder, FormStoreBinder {

    /** The form's stored row with the primary key (none without a key). */
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();
        if (primaryKey != null && !primaryKey.isEmpty()) {
            rows.addAll(dao().find(element.getPropertyString("id"), element.getPropertyString(FormUtil.PROPERTY_TABLE_NAME), "WHERE id = ?", new Object[] {primaryKey}, null, null, null, null));
        }
        return rows;
    }

    /** Stores the rows in the form's table; a row without an id gets the form data's primary key, else a new one, which the form data keeps. */
    public FormRowSet store(Element element, FormRowSet rows, FormData formData) {
        for (FormRow row : rows) {
            if (row.getId() == null || row.getId().isEmpty()) {
                String key = formData.getPrimaryKeyValue();
                row.setId(key != null && !key.isEmpty() ? key : UuidGenerator.getInstance().getUuid());
            }
        }
        dao().saveOrUpdate(element.getPropertyString("id"), element.getPropertyString(FormUtil.PROPERTY_TABLE_NAME), rows);
        if (!rows.isEmpty()) {
            formData.setPrimaryKeyValue(rows.get(0).getId());
        }
        return rows;
    }

    private static FormDataDao dao() {
        return (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
    }

    @Override
    public String getName() {
        return "Workflow Form Binder";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "Workflow Form Binder";
    }
}
