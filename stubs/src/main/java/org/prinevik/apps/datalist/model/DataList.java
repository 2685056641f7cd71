// Stand-in for the platform core's data list: its binder, columns, actions and the request parameters it is read with.
package org.prinevik.apps.datalist.model;

import java.util.HashMap;
import java.util.Map;

public class DataList {

    /** The request parameters of the list's filters are this prefix and the filter's name. */
    public static final String PARAMETER_FILTER_PREFIX = "fn_";

    private DataListBinderDefault binder;
    private Map<String, String[]> requestParamMap = new HashMap<>();
    private String id;
    private String selectionType;
    private DataListColumn[] columns = new DataListColumn[0];
    private int pageSize;
    private DataListAction[] actions;
    private DataListAction[] rowActions;
    private boolean inbox;
    private Map<String, DataListFilterTypeDefault> filters = new java.util.LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(String selectionType) {
        this.selectionType = selectionType;
    }

    /** The columns the list shows. */
    public DataListColumn[] getColumns() {
        return columns;
    }

    public void setColumns(DataListColumn[] columns) {
        this.columns = columns;
    }

    /** The actions on the whole list. */
    public DataListAction[] getActions() {
        return actions;
    }

    /** The actions on each row. */
    public DataListAction[] getRowActions() {
        return rowActions;
    }

    /** Whether the list shows the current user's workflow assignments. */
    public boolean isInbox() {
        return inbox;
    }

    public void setInbox(boolean inbox) {
        this.inbox = inbox;
    }

    public DataListBinderDefault getBinder() {
        return binder;
    }

    /** Sets the binder that feeds this list; the binder reads its parameters from this list. */
    public void setBinder(DataListBinderDefault binder) {
        this.binder = binder;
        if (binder != null) {
            binder.setDatalist(this);
        }
    }

    public void setRequestParamMap(Map<String, String[]> requestParamMap) {
        this.requestParamMap = (requestParamMap != null) ? requestParamMap : new HashMap<>();
    }

    /** The values of a request parameter; null when absent. */
    public String[] getDataListParam(String name) {
        return requestParamMap.get(name);
    }

    /** The first value of a request parameter; null when absent. */
    public String getDataListParamString(String name) {
        String[] values = getDataListParam(name);
        return (values != null && values.length > 0) ? values[0] : null;
    }

    /** The rows shown on a page; 0 shows all rows. */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The list's filters: the filter type of each filtered column name. */
    public void setFilters(Map<String, DataListFilterTypeDefault> filters) {
        this.filters = filters;
    }

    /** The conditions that the filters' submitted values (request parameters) set. */
    private DataListFilterQueryObject[] getFilterQueryObjects() {
        java.util.List<DataListFilterQueryObject> list = new java.util.ArrayList<>();
        for (Map.Entry<String, DataListFilterTypeDefault> e : filters.entrySet()) {
            DataListFilterQueryObject condition = e.getValue().getQueryObject(this, e.getKey());
            if (condition != null) {
                list.add(condition);
            }
        }
        return list.toArray(new DataListFilterQueryObject[0]);
    }

    /** The rows of the first page, from the binder, filtered by the filters' request parameters. */
    public DataListCollection getRows() {
        if (binder == null) {
            return new DataListCollection();
        }
        DataListCollection rows = binder.getData(this, binder.getProperties(), getFilterQueryObjects(), null, null, 0, pageSize > 0 ? pageSize : null);
        return rows != null ? rows : new DataListCollection();
    }

    /** The number of rows the binder holds for the filters. */
    public int getTotal() {
        return binder != null ? binder.getDataTotalRowCount(this, binder.getProperties(), getFilterQueryObjects()) : 0;
    }

    /** The number of rows shown on the first page. */
    public int getSize() {
        return getRows().size();
    }
}
