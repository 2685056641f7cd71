// Stand-in for the platform core's deadline plugin type: the workflow asks it for an activity's deadline.
package org.prinevik.workflow.model;

import java.util.Map;

public interface DeadlinePlugin {

    /** The deadline with its date worked out; props hold "workflowDeadline" and the plugin's own properties. */
    WorkflowDeadline evaluateDeadline(Map props);
}
