// Stand-in for the platform core's directory model.
package org.prinevik.directory.model;

public class Role {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
