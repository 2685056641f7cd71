// Stand-in for the platform core's data list column.
package org.prinevik.apps.datalist.model;

public class DataListColumn {

    private String name;
    private String label;
    private boolean sortable;
    private boolean filterable;
    private DataListAction action;

    public DataListColumn(String name, String label, boolean sortable) {
        this(name, label, sortable, false);
    }

    public DataListColumn(String name, String label, boolean sortable, boolean filterable) {
        this.name = name;
        this.label = label;
        this.sortable = sortable;
        this.filterable = filterable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The link on the column's values; null when none. */
    public DataListAction getAction() {
        return action;
    }
}
