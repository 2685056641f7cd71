// Stand-in for the platform core's process link DAO (bean "workflowProcessLinkDao"): links kept in memory.
package org.prinevik.workflow.model.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.workflow.model.WorkflowProcessLink;

public class WorkflowProcessLinkDao {

    private final Map<String, WorkflowProcessLink> links = Collections.synchronizedMap(new LinkedHashMap<String, WorkflowProcessLink>());

    /** Links the process to the one that started it; its origin is the parent's origin, else the parent. */
    public void addWorkflowProcessLink(String parentProcessId, String processId) {
        WorkflowProcessLink parent = links.get(parentProcessId);
        WorkflowProcessLink link = new WorkflowProcessLink();
        link.setProcessId(processId);
        link.setParentProcessId(parentProcessId);
        link.setOriginProcessId(parent != null ? parent.getOriginProcessId() : parentProcessId);
        links.put(processId, link);
    }

    /** The process's link, else null. */
    public WorkflowProcessLink getWorkflowProcessLink(String processId) {
        return links.get(processId);
    }

    /** The links of every process whose origin is the given record (origin process) id. */
    public Collection<WorkflowProcessLink> getLinks(String originProcessId) {
        Collection<WorkflowProcessLink> result = new ArrayList<WorkflowProcessLink>();
        for (WorkflowProcessLink link : new ArrayList<WorkflowProcessLink>(links.values())) {
            if (originProcessId.equals(link.getOriginProcessId())) {
                result.add(link);
            }
        }
        return result;
    }
}
