// Stand-in for the platform core's activity deadline: when the time starts, how long it allows, when it falls due.
package org.prinevik.workflow.model;

import java.util.Date;

public class WorkflowDeadline {

    private Date startDate;
    private long deadlineLimit;
    private Date deadlineDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /** The time allowed, in milliseconds. */
    public long getDeadlineLimit() {
        return deadlineLimit;
    }

    public void setDeadlineLimit(long deadlineLimit) {
        this.deadlineLimit = deadlineLimit;
    }

    public Date getDeadlineDate() {
        return deadlineDate;
    }

    public void setDeadlineDate(Date deadlineDate) {
        this.deadlineDate = deadlineDate;
    }
}
