// Stand-in for the platform core's app definition.
package org.prinevik.apps.app.model;

public class AppDefinition {

    private String appId;
    private Long version;
    private String name;

    public String getId() {
        return appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The app's process package: the stand-in keeps each app version's processes in a package of the same version. */
    public PackageDefinition getCachedPackageDefinition() {
        PackageDefinition packageDefinition = new PackageDefinition();
        packageDefinition.setVersion(version);
        return packageDefinition;
    }
}
