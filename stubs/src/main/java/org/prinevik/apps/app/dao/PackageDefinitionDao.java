// Stand-in for the platform core's package definition DAO: each app version's package and its mappings, in memory.
package org.prinevik.apps.app.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.model.PackageActivityPlugin;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.model.PackageParticipant;

public class PackageDefinitionDao {

    private final Map<String, PackageDefinition> store = new ConcurrentHashMap<String, PackageDefinition>();

    private static String key(String appId, Long appVersion) {
        return appId + ":" + appVersion;
    }

    /** The app version's package, now at the deployed package version; its mappings are kept. */
    public PackageDefinition createPackageDefinition(AppDefinition appDef, Long packageVersion) {
        PackageDefinition packageDef = store.computeIfAbsent(key(appDef.getAppId(), appDef.getVersion()), k -> new PackageDefinition());
        packageDef.setId(appDef.getAppId());
        packageDef.setVersion(packageVersion);
        appDef.setPackageDefinition(packageDef);
        return packageDef;
    }

    private PackageDefinition load(String appId, Long appVersion) {
        PackageDefinition packageDef = store.get(key(appId, appVersion));
        if (packageDef == null) {
            throw new IllegalStateException("No package deployed for app " + appId + " version " + appVersion);
        }
        return packageDef;
    }

    public void addAppParticipant(String appId, Long appVersion, PackageParticipant participant) {
        load(appId, appVersion).addPackageParticipant(participant);
    }

    public void addAppActivityForm(String appId, Long appVersion, PackageActivityForm activityForm) {
        load(appId, appVersion).addPackageActivityForm(activityForm);
    }

    public void addAppActivityPlugin(String appId, Long appVersion, PackageActivityPlugin activityPlugin) {
        load(appId, appVersion).addPackageActivityPlugin(activityPlugin);
    }
}
