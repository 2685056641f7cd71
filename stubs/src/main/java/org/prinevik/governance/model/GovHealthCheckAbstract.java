// Stand-in for the platform core: the base of a governance health check plugin.
package org.prinevik.governance.model;

import java.util.Date;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class GovHealthCheckAbstract extends ExtDefaultPlugin {

    public abstract String getCategory();

    public abstract String getSortPriority();

    /** Runs the check over the time since lastCheck (or the last interval) and scores it. */
    public abstract GovHealthCheckResult performCheck(Date lastCheck, long intervalInMs, GovHealthCheckResult prevResult);
}
