// Stand-in for the platform core's data list column formatter type: turns a column value of a row into what the list shows.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListColumnFormatDefault extends ExtDefaultPlugin {

    public abstract String format(DataList dataList, DataListColumn column, Object row, Object value);
}
