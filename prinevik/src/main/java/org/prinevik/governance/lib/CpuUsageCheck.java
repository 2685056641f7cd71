/*
 * Scores CPU load for the governance health check: performCheck averages an APMUtil gauge over the
 * last range minutes, compares it with a configured limit and turns it into a score plus a detail
 * that links to the APM console. The other overrides only supply fixed metadata, a category label
 * from the resource bundle and property options read from a bundled JSON resource. When the APM
 * source is unavailable, the result carries INFO status and a message instead of a score.
 */
package org.prinevik.governance.lib;

import java.util.Date;

import org.prinevik.apm.APMUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.governance.model.GovHealthCheckResult;

public class CpuUsageCheck extends GovHealthCheckAbstract {

    @Override
    public String getName() {
        return "CpuUsageCheck";
    }

    @Override
    public String getVersion() {
        return "8.0-SNAPSHOT";
    }

    @Override
    public String getLabel() {
        return "CPU Usage";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/governance/cpuUsageCheck.json", null, true, null);
    }

    @Override
    public String getCategory() {
        return ResourceBundleUtil.getMessage("governance.performance");
    }

    @Override
    public String getSortPriority() {
        return "2";
    }

    @Override
    public GovHealthCheckResult performCheck(Date lastCheck, long intervalInMs, GovHealthCheckResult prevResult) {
        GovHealthCheckResult result = new GovHealthCheckResult();
        if (APMUtil.isGlowrootAvailable()) {
            // The defaults of 60 for limit and 10 for range stay in place when the property is
            // empty or does not parse as an integer.
            int limit = 60;
            String limitStr = getPropertyString("limit");
            if (!limitStr.isEmpty()) {
                try {
                    limit = Integer.parseInt(limitStr);
                } catch (Exception e) {
                    // ignore
                }
            }
            int range = 10;
            String rangeStr = getPropertyString("range");
            if (!rangeStr.isEmpty()) {
                try {
                    range = Integer.parseInt(rangeStr);
                } catch (Exception e) {
                    // ignore
                }
            }
            long end = new Date().getTime();
            // range is counted in minutes, so with range 10 the window is the 600000 ms before
            // now.
            long start = end - (range * 60000);

            // The gauge average is multiplied by 100, and that scaled value is what gets compared
            // with limit and shown in the detail.
            Double averageLoad = (Double) APMUtil.getGaugeAverage(12, start, end) * 100;

            // Up to the limit the score falls from 100 to 75, and above it from 75 towards 0 at a
            // value of 100. With limit 60, a load of 30 scores 87 and a load of 80 scores 37.
            if (averageLoad <= limit) {
                double score = 100 - (averageLoad / Double.valueOf(limit)) * 25D;
                result.setScore((int) Math.floor(score));
            } else {
                double score = 75 - ((averageLoad - limit)/ Double.valueOf(100-limit)) * 75D;
                result.setScore((int) Math.floor(score));
            }
            result.addDetail(ResourceBundleUtil.getMessage("cpuUsageCheck.msg", new String[]{String.format("%.2f", averageLoad), Integer.toString(range)}), "/web/console/monitor/apm", null);

        } else {
            result.setStatus(GovHealthCheckResult.Status.INFO);
            result.addDetail(ResourceBundleUtil.getMessage("responseTimesCheck.performanceNotEnabled"), "/web/console/monitor/apm", null);
        }

        return result;
    }
}
