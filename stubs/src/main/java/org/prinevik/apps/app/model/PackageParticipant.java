// Stand-in for the platform core's mapping of a process participant to who performs it.
package org.prinevik.apps.app.model;

public class PackageParticipant {

    private PackageDefinition packageDefinition;
    private String processDefId;
    private String participantId;
    private String type;
    private String value;

    public void setPackageDefinition(PackageDefinition packageDefinition) {
        this.packageDefinition = packageDefinition;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    /** How the performer is found, e.g. "requester", "requesterHod", "workflowVariable". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
