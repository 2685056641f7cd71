// Stand-in for the platform core's data list column formatter.
package org.prinevik.apps.datalist.model;

public interface DataListColumnFormat {

    /** The text shown for the column's value in the row. */
    String format(DataList dataList, DataListColumn column, Object row, Object value);
}
