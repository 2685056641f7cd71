// Stand-in for the platform core's process link: a process, the process that started it and the first process of the chain (the record).
package org.prinevik.workflow.model;

public class WorkflowProcessLink {

    private String processId;
    private String parentProcessId;
    private String originProcessId;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getParentProcessId() {
        return parentProcessId;
    }

    public void setParentProcessId(String parentProcessId) {
        this.parentProcessId = parentProcessId;
    }

    public String getOriginProcessId() {
        return originProcessId;
    }

    public void setOriginProcessId(String originProcessId) {
        this.originProcessId = originProcessId;
    }
}
