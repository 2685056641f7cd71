// Stand-in for the platform core's generator result: the message shown and the id of the item made.
package org.prinevik.apps.generator.model;

public class GeneratorResult {

    private boolean error = false;
    private String message;
    private String itemId;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
