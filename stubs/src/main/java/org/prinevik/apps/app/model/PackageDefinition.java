// Stand-in for the platform core's process package definition: a deployed version of an app's processes.
package org.prinevik.apps.app.model;

public class PackageDefinition {

    private Long version;

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
