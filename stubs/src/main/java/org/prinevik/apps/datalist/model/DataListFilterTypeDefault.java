// Stand-in for the platform core's data list filter type base: a plugin that renders a filter's input
// and turns the value submitted in it into a condition on the binder's rows.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListFilterTypeDefault extends ExtDefaultPlugin {

    /** The HTML input of the filter on the column name, read back from the parameter DataList.PARAMETER_FILTER_PREFIX + name. */
    public abstract String getTemplate(DataList datalist, String name, String label);

    /** The condition that the submitted value sets on the column name; null when nothing is filtered. */
    public abstract DataListFilterQueryObject getQueryObject(DataList datalist, String name);

    /** The first value submitted for the filter name; null when there is none. */
    public String getValue(DataList datalist, String name) {
        return datalist.getDataListParamString(DataList.PARAMETER_FILTER_PREFIX + name);
    }

    /** The values submitted for the filter name; null when there are none. */
    public String[] getValues(DataList datalist, String name) {
        return datalist.getDataListParam(DataList.PARAMETER_FILTER_PREFIX + name);
    }
}
