// Stand-in for the platform core: the outcome of a health check, a score with details.
package org.prinevik.governance.model;

import java.util.ArrayList;
import java.util.List;

public class GovHealthCheckResult {

    public enum Status { INFO }

    private Integer score;
    private Status status;
    private String moreInfo;
    private final List<String[]> details = new ArrayList<String[]>();

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }

    /** Each detail is its text, the link to look at and the link's label. */
    public void addDetail(String detail, String link, String linkLabel) {
        details.add(new String[]{detail, link, linkLabel});
    }

    public List<String[]> getDetails() {
        return details;
    }
}
