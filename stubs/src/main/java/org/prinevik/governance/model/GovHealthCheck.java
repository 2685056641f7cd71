// Stand-in for the platform core's record of a health check: the plugin class it runs.
package org.prinevik.governance.model;

public class GovHealthCheck {

    private final String className;

    public GovHealthCheck(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
