package org.prinevik.plugin.enterprise;

import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListColumnFormatDefault;
import org.prinevik.apps.datalist.service.DataListService;

/**
 * Column formatter that nests another datalist of the current app (property "datalistId") under
 * each row: the nested rows are those whose "foreignKey" column holds the column's value. Header
 * colours are taken from "customHeaderColor", "headerFontColor" and "headerColor".
 */
public class NestedDatalistFormatter extends DataListColumnFormatDefault {

    public String getName() {
        return "Nested Datalist Formatter";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "Shows the rows of another datalist that refer to the column value.";
    }

    public String getLabel() {
        return "Nested Datalist";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/nestedDatalistFormatter.json", null, true, null);
    }

    /** The value as it is; the nested rows are rendered by the caller from getRowData. */
    public String format(DataList dataList, DataListColumn column, Object row, Object value) {
        return value != null ? value.toString() : null;
    }

    /** The nested datalist, or null when the current app has no datalist with that id. */
    public DataList getNestedDatalist() {
        DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        DatalistDefinition def = datalistDefinitionDao.loadById(getPropertyString("datalistId"), AppUtil.getCurrentAppDefinition());
        if (def == null) {
            return null;
        }
        DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
        return dataListService.fromJson(def.getJson());
    }

    /** The nested datalist's rows whose foreign key column equals the value; empty when there are none. */
    public DataListCollection getRowData(Object row, Object value) {
        DataListCollection result = new DataListCollection();
        DataList nested = getNestedDatalist();
        if (nested != null && value != null) {
            for (Object r : nested.getRows()) {
                Object key = DataListService.evaluateColumnValueFromRow(r, getPropertyString("foreignKey"));
                if (key != null && key.toString().equals(value.toString())) {
                    result.add(r);
                }
            }
        }
        return result;
    }
}
