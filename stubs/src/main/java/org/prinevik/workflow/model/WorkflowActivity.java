// Stand-in for the platform core's workflow activity: an activity instance of a process, its performers and times.
package org.prinevik.workflow.model;

import java.util.Date;

public class WorkflowActivity {

    private String id;
    private String activityDefId;
    private String name;
    private String state;
    private String type;
    private String processId;
    private String performer;
    private String nameOfAcceptedUser;
    private String[] assignmentUsers;
    private Date createdTime;
    private Date finishTime;
    private Date due;
    private String limit;
    private long limitInSeconds;
    private String delay;
    private long delayInSeconds;
    private String timeConsumingFromDateCreated;
    private long timeConsumingFromDateCreatedInSeconds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** open.not_running.not_started, open.running, closed.completed, closed.aborted, ... */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** normal, tool, route or subflow. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The process instance the activity belongs to. */
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getPerformer() {
        return performer;
    }

    public void setPerformer(String performer) {
        this.performer = performer;
    }

    public String getNameOfAcceptedUser() {
        return nameOfAcceptedUser;
    }

    public void setNameOfAcceptedUser(String nameOfAcceptedUser) {
        this.nameOfAcceptedUser = nameOfAcceptedUser;
    }

    public String[] getAssignmentUsers() {
        return assignmentUsers;
    }

    public void setAssignmentUsers(String[] assignmentUsers) {
        this.assignmentUsers = assignmentUsers;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public Date getDue() {
        return due;
    }

    public void setDue(Date due) {
        this.due = due;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public long getLimitInSeconds() {
        return limitInSeconds;
    }

    public void setLimitInSeconds(long limitInSeconds) {
        this.limitInSeconds = limitInSeconds;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public long getDelayInSeconds() {
        return delayInSeconds;
    }

    public void setDelayInSeconds(long delayInSeconds) {
        this.delayInSeconds = delayInSeconds;
    }

    public String getTimeConsumingFromDateCreated() {
        return timeConsumingFromDateCreated;
    }

    public void setTimeConsumingFromDateCreated(String timeConsumingFromDateCreated) {
        this.timeConsumingFromDateCreated = timeConsumingFromDateCreated;
    }

    public long getTimeConsumingFromDateCreatedInSeconds() {
        return timeConsumingFromDateCreatedInSeconds;
    }

    public void setTimeConsumingFromDateCreatedInSeconds(long timeConsumingFromDateCreatedInSeconds) {
        this.timeConsumingFromDateCreatedInSeconds = timeConsumingFromDateCreatedInSeconds;
    }
}
