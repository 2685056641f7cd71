// Stand-in for the platform core's package definition: an app's deployed process package and its mappings.
package org.prinevik.apps.app.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageDefinition {

    private String id;
    private Long version;
    private final Map<String, PackageActivityForm> activityForms = new ConcurrentHashMap<String, PackageActivityForm>();
    private final Map<String, PackageActivityPlugin> activityPlugins = new ConcurrentHashMap<String, PackageActivityPlugin>();
    private final Map<String, PackageParticipant> participants = new ConcurrentHashMap<String, PackageParticipant>();

    private static String key(String processDefId, String id) {
        return processDefId + "::" + id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public PackageActivityForm getPackageActivityForm(String processDefId, String activityDefId) {
        return activityForms.get(key(processDefId, activityDefId));
    }

    public void addPackageActivityForm(PackageActivityForm activityForm) {
        activityForms.put(key(activityForm.getProcessDefId(), activityForm.getActivityDefId()), activityForm);
    }

    public PackageActivityPlugin getPackageActivityPlugin(String processDefId, String activityDefId) {
        return activityPlugins.get(key(processDefId, activityDefId));
    }

    public void addPackageActivityPlugin(PackageActivityPlugin activityPlugin) {
        activityPlugins.put(key(activityPlugin.getProcessDefId(), activityPlugin.getActivityDefId()), activityPlugin);
    }

    public PackageParticipant getPackageParticipant(String processDefId, String participantId) {
        return participants.get(key(processDefId, participantId));
    }

    public void addPackageParticipant(PackageParticipant participant) {
        participants.put(key(participant.getProcessDefId(), participant.getParticipantId()), participant);
    }
}
