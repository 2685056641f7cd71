/*
 * Connects a grid element to the records of another form. Both load and store look up that form's
 * table through getTableName and filter its rows with getCondition, which binds the parent key as
 * the only parameter. Store works in a fixed order: first it gives every row an id and the parent
 * key, then it compares those ids with the stored records, then it deletes the records missing
 * from the grid, and finally it saves the rows. If ids were not assigned before the comparison,
 * new rows could not be told apart, and deleting after the save would act on an out-of-date list.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadBinder;
import org.prinevik.apps.form.model.FormLoadMultiRowElementBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.model.FormStoreMultiRowElementBinder;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.UuidGenerator;

/**
 * A grid's binder that keeps its rows as records of another form ("formDefId"), each linked to the
 * parent record by the "foreignKey" field holding the parent's primary key. Load gives the linked
 * records, oldest first; store saves the grid's rows and deletes the linked records
 * that are no longer in the grid.
 */
public class MultirowFormBinder extends FormBinder implements FormLoadBinder, FormLoadMultiRowElementBinder, FormStoreBinder, FormStoreMultiRowElementBinder {

    @Override
    public String getName() {
        return "Multirow Form Binder";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Loads and stores a grid's rows as records of another form linked by a foreign key";
    }

    @Override
    public String getLabel() {
        return "Multirow Form Binder";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/multirowFormBinder.json", null, true, null);
    }

    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();
        // The empty set returned when the table or the key is missing is marked multi-row. When a
        // key is present, the DAO's result replaces it.
        rows.setMultiRow(true);
        String tableName = getTableName();
        if (tableName != null && primaryKey != null && !primaryKey.isEmpty()) {
            // The parent key fills the single "?" in the condition. The rows are ordered by
            // dateCreated, and the null bounds fetch all matching rows.
            rows = getFormDataDao().find(getPropertyString("formDefId"), tableName, getCondition(), new Object[] {primaryKey}, "dateCreated", false, null, null);
        }
        return rows;
    }

    @Override
    public FormRowSet store(Element element, FormRowSet rows, FormData formData) {
        String tableName = getTableName();
        Form form = FormUtil.findRootForm(element);
        // The root form's key is used when the element sits in a form; otherwise the key comes
        // from formData.
        String primaryKey = form != null ? form.getPrimaryKeyValue(formData) : formData.getPrimaryKeyValue();
        // Without a table, rows or a parent key, the method returns early. Nothing is deleted,
        // even when linked records exist.
        if (tableName == null || rows == null || primaryKey == null || primaryKey.isEmpty()) {
            return rows;
        }
        String formDefId = getPropertyString("formDefId");
        String foreignKey = getPropertyString("foreignKey");
        FormDataDao formDataDao = getFormDataDao();

        Set<String> ids = new HashSet<String>();
        for (FormRow row : rows) {
            if (row.getId() == null || row.getId().isEmpty()) {
                // A new row gets a UUID here so that it is in ids before the stored records are
                // compared.
                row.setId(UuidGenerator.getInstance().getUuid());
            }
            // Every row is relinked to this parent, overwriting any foreign key value it already
            // held.
            row.setProperty(foreignKey, primaryKey);
            ids.add(row.getId());
        }

        // the linked records that the grid no longer holds
        List<String> removed = new ArrayList<String>();
        // For example, if A, B and C are stored and the grid now holds A, C and a new row D, then
        // removed becomes [B].
        for (FormRow old : formDataDao.find(formDefId, tableName, getCondition(), new Object[] {primaryKey}, null, null, null, null)) {
            if (!ids.contains(old.getId())) {
                removed.add(old.getId());
            }
        }
        if (!removed.isEmpty()) {
            formDataDao.delete(formDefId, tableName, removed.toArray(new String[0]));
        }
        // Runs after the delete, so the saved rows are exactly the grid's rows linked to this
        // parent.
        formDataDao.saveOrUpdate(formDefId, tableName, rows);
        return rows;
    }

    protected String getCondition() {
        // The property name is placed into the query text, while the key value is bound as a
        // parameter. For example, foreignKey "orderId" gives "WHERE e.customProperties.orderId =
        // ?".
        return "WHERE e.customProperties." + getPropertyString("foreignKey") + " = ?";
    }

    /** The table of the rows' form in the current app, or null when the form is unknown. */
    protected String getTableName() {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
        // With no current app the form cannot be looked up, and the table name is null.
        FormDefinition formDef = appDef != null ? formDefinitionDao.loadById(getPropertyString("formDefId"), appDef) : null;
        return formDef != null ? formDef.getTableName() : null;
    }

    protected FormDataDao getFormDataDao() {
        return (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
    }
}
