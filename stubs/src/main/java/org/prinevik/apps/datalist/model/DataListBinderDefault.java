// Stand-in for the platform core's data list binder base: a plugin that gives a data list its columns and rows.
package org.prinevik.apps.datalist.model;

import java.util.Map;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListBinderDefault extends ExtDefaultPlugin {

    private DataList datalist;

    public DataList getDatalist() {
        return datalist;
    }

    public void setDatalist(DataList datalist) {
        this.datalist = datalist;
    }

    public abstract DataListColumn[] getColumns();

    public abstract String getPrimaryKeyColumnName();

    public abstract DataListCollection getData(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects, String sort, Boolean desc, Integer start, Integer rows);

    public abstract int getDataTotalRowCount(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects);

    /** The builder mode in which the plugin is offered; "" for every mode. */
    public String getDeveloperMode() {
        return "";
    }
}
