// Stand-in for the platform core's data list column formatter type.
package org.prinevik.apps.datalist.model;

public interface DataListColumnFormat {

    /** The column's value in the row, formatted for display. */
    String format(DataList dataList, DataListColumn column, Object row, Object value);
}
