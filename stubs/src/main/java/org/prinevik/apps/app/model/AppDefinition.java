// Stand-in for the platform core's app definition.
package org.prinevik.apps.app.model;

public class AppDefinition {

    private String appId;
    private Long version;
    private String name;
    private PackageDefinition packageDefinition;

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

    /** The app's deployed process package, null before one is deployed. */
    public PackageDefinition getPackageDefinition() {
        return packageDefinition;
    }

    public void setPackageDefinition(PackageDefinition packageDefinition) {
        this.packageDefinition = packageDefinition;
    }

    /** The app's process package: the deployed one, else (nothing deployed here) a package of the app's version. */
    public PackageDefinition getCachedPackageDefinition() {
        if (this.packageDefinition != null) {
            return this.packageDefinition;
        }
        PackageDefinition packageDefinition = new PackageDefinition();
        packageDefinition.setVersion(version);
        return packageDefinition;
    }
}
