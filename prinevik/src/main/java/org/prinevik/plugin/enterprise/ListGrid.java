package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;

/**
 * A grid whose rows are picked from the rows of a data list ("datalistId" of the current app). It
 * shows the list's rows with a check box each, the grid's rows checked; the keys of the checked
 * rows are posted under the grid's parameter name. Each grid row holds the picked list row's
 * values of the grid's columns ("options": value = list column name) and, in "keyField" (else the
 * list's key column), the key of the list row it was picked from. A key the list does not hold
 * picks nothing.
 */
public class ListGrid extends FormGrid {

    @Override
    public String getName() {
        return "List Grid";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Grid of rows picked from a data list";
    }

    @Override
    public String getLabel() {
        return "List Grid";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/listGrid.json", null, true, null);
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        this.formData = formData;
        DataList dataList = getDataList();
        Collection<String> picked = new ArrayList<String>();
        for (FormRow row : getRows(formData)) {
            String key = row.getProperty(getKeyField(dataList));
            if (key != null) {
                picked.add(key);
            }
        }
        dataModel.put("headers", getHeaderMap(formData));
        dataModel.put("listRows", getListRows(dataList, formData).values());
        dataModel.put("picked", picked);
        dataModel.put("readonly", FormUtil.isReadonly(this, formData));
        dataModel.put("decoration", FormUtil.getElementValidatorDecoration(this, formData));
        dataModel.put("customDecorator", getDecorator());
        return FormUtil.generateElementHtml(this, formData, "listGrid.ftl", dataModel);
    }

    /** When the form is submitted, the list rows of the posted keys, in posted order; else the load binder's rows. */
    @Override
    protected FormRowSet getRows(FormData formData) {
        if (!cachedRowSet.containsKey(formData)) {
            FormRowSet rows = new FormRowSet();
            if (FormUtil.isFormSubmitted(this, formData) && !FormUtil.isReadonly(this, formData)) {
                String[] keys = formData.getRequestParameterValues(FormUtil.getElementParameterName(this));
                DataList dataList = getDataList();
                Map<String, FormRow> listRows = getListRows(dataList, formData);
                for (String key : keys != null ? Arrays.asList(keys) : new ArrayList<String>()) {
                    FormRow listRow = listRows.get(key);
                    if (listRow != null) {
                        FormRow row = new FormRow();
                        for (String column : getHeaderMap(formData).keySet()) {
                            row.setProperty(column, listRow.getProperty(column, ""));
                        }
                        row.setProperty(getKeyField(dataList), key);
                        rows.add(row);
                    }
                }
            } else if (formData.getLoadBinderData(this) != null) {
                rows.addAll(formData.getLoadBinderData(this));
            }
            cachedRowSet.put(formData, rows);
        }
        return cachedRowSet.get(formData);
    }

    /** The data list's rows by key: each its key ("_key") and its values of the grid's columns. */
    protected Map<String, FormRow> getListRows(DataList dataList, FormData formData) {
        Map<String, FormRow> listRows = new LinkedHashMap<String, FormRow>();
        if (dataList == null || dataList.getBinder() == null) {
            return listRows;
        }
        String keyColumn = dataList.getBinder().getPrimaryKeyColumnName();
        for (Object r : dataList.getRows()) {
            Object key = DataListService.evaluateColumnValueFromRow(r, keyColumn);
            if (key != null) {
                FormRow row = new FormRow();
                row.setProperty("_key", key.toString());
                for (String column : getHeaderMap(formData).keySet()) {
                    Object value = DataListService.evaluateColumnValueFromRow(r, column);
                    row.setProperty(column, value != null ? value.toString() : "");
                }
                listRows.put(key.toString(), row);
            }
        }
        return listRows;
    }

    /** The grid row's field that holds the key of its list row: "keyField", else the list's key column. */
    protected String getKeyField(DataList dataList) {
        String keyField = getPropertyString("keyField");
        if (keyField.isEmpty() && dataList != null && dataList.getBinder() != null) {
            keyField = dataList.getBinder().getPrimaryKeyColumnName();
        }
        return keyField;
    }

    /** The data list "datalistId" of the current app, or null. */
    protected DataList getDataList() {
        DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        DatalistDefinition def = datalistDefinitionDao.loadById(getPropertyString("datalistId"), AppUtil.getCurrentAppDefinition());
        if (def == null) {
            return null;
        }
        DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
        return dataListService.fromJson(def.getJson());
    }

    @Override
    public String getFormBuilderTemplate() {
        return "<label class='label'>" + getLabel() + "</label><table cellspacing='0'><tr><th>&nbsp;</th><th>Column</th></tr><tr><td><input type='checkbox'/></td><td>Row</td></tr></table>";
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 1100;
    }
}
