// Stand-in for the platform core's workflow process: a process definition (or running process) of a package.
package org.prinevik.workflow.model;

public class WorkflowProcess {

    private String id;
    private String name;
    private String packageId;
    private String version;

    /** For a definition: packageId#version#processDefId. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
