// Stand-in for the platform core's app definition.
package org.prinevik.apps.app.model;

public class AppDefinition {

    private String appId;
    private Long version;
    private String name;
    private Boolean published = Boolean.FALSE;
    private java.util.Date dateCreated;
    private java.util.Date dateModified;
    private String license;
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

    public Boolean isPublished() {
        return published;
    }

    public void setPublished(Boolean published) {
        this.published = published;
    }

    public java.util.Date getDateCreated() {
        return dateCreated;
    }

    public java.util.Date getDateModified() {
        return dateModified;
    }

    public String getLicense() {
        return license;
    }

    /** The app version's forms, as the form definition DAO keeps them. */
    public java.util.Collection<FormDefinition> getFormDefinitionList() {
        return ((org.prinevik.apps.app.dao.FormDefinitionDao) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("formDefinitionDao")).getList(this);
    }

    /** The app version's data lists, as the data list definition DAO keeps them. */
    public java.util.Collection<DatalistDefinition> getDatalistDefinitionList() {
        return ((org.prinevik.apps.app.dao.DatalistDefinitionDao) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("datalistDefinitionDao")).getList(this);
    }

    /** The app version's userviews, as the userview definition DAO keeps them. */
    public java.util.Collection<UserviewDefinition> getUserviewDefinitionList() {
        return ((org.prinevik.apps.app.dao.UserviewDefinitionDao) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("userviewDefinitionDao")).getList(this);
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
