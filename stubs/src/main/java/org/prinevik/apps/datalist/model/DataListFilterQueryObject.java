// Stand-in for the platform core's data list filter condition: an SQL condition, its values and how it joins the others.
package org.prinevik.apps.datalist.model;

public class DataListFilterQueryObject {

    private String operator;
    private String query;
    private String[] values;

    /** AND or OR, joining this condition to the ones before it. */
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /** The condition, with a ? for each value. */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
