// Stand-in for the platform core's data list column.
package org.prinevik.apps.datalist.model;

public class DataListColumn {

    private String name;
    private String label;
    private boolean sortable;
    private boolean filterable;
    private java.util.Map<String, Object> properties = new java.util.HashMap<String, Object>();
    private java.util.Collection<DataListColumnFormat> formats;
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

    /** The column's properties from the list definition (id, hidden, style, ...). */
    public void setProperties(java.util.Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getPropertyString(String property) {
        Object value = properties.get(property);
        return value != null ? value.toString() : "";
    }

    public boolean isHidden() {
        return "true".equalsIgnoreCase(getPropertyString("hidden"));
    }

    /** The column's CSS style. */
    public String getStyle() {
        return getPropertyString("style");
    }

    /** The formatters that the column's values pass through, in order; null when none. */
    public java.util.Collection<DataListColumnFormat> getFormats() {
        return formats;
    }

    public void setFormats(java.util.Collection<DataListColumnFormat> formats) {
        this.formats = formats;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The link on the column's values; null when none. */
    public DataListAction getAction() {
        return action;
    }
}
