// Stand-in for the platform core's data list filter condition: a query part, its parameter values and
// the operator (AND/OR) that joins it to the conditions before it.
package org.prinevik.apps.datalist.model;

public class DataListFilterQueryObject {

    private String operator;
    private String query;
    private String[] values;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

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
