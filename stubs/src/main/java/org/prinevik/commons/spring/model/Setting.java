// Stand-in for the platform core's settings model: one named system setting.
package org.prinevik.commons.spring.model;

public class Setting {
    private String property;
    private String value;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
