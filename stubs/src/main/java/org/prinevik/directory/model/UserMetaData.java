// Stand-in for the platform core's directory model: one key/value row of a user's metadata.
package org.prinevik.directory.model;

public class UserMetaData {
    private String username;
    private String key;
    private String value;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
