/*
 * Scores how much physical memory is free. performCheck reads total physical memory from the
 * platform OperatingSystem MBean and treats the average of an APMUtil gauge over the last range
 * minutes as free memory. It then scores the free percentage against a limit, so here higher
 * values score better. Any exception inside performCheck is logged under the class name, and null
 * is returned in place of a result. Without the APM source, the result is INFO with a message and
 * no score.
 */
package org.prinevik.governance.lib;

import java.lang.management.ManagementFactory;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.prinevik.apm.APMUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.governance.model.GovHealthCheckResult;

public class MemoryUsageCheck extends GovHealthCheckAbstract {

    @Override
    public String getName() {
        return "MemoryUsageCheck";
    }

    @Override
    public String getVersion() {
        return "8.0-SNAPSHOT";
    }

    @Override
    public String getLabel() {
        return "Memory Usage";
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
        return AppUtil.readPluginResource(getClass().getName(), "/properties/governance/memoryUsageCheck.json", null, true, null);
    }

    @Override
    public String getCategory() {
        return ResourceBundleUtil.getMessage("governance.performance");
    }

    @Override
    public String getSortPriority() {
        return "1";
    }

    @Override
    public GovHealthCheckResult performCheck(Date lastCheck, long intervalInMs, GovHealthCheckResult prevResult) {
        try {
            GovHealthCheckResult result = new GovHealthCheckResult();

            if (APMUtil.isGlowrootAvailable()) {
                // The defaults of 5 for limit and 10 for range hold when a property is empty or is
                // not an integer. range is counted in minutes.
                int limit = 5;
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
                long start = end - (range * 60000);

                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                // This lookup can throw checked JMX exceptions, which the outer try catches. A
                // missing attribute or a value that is not a Long also ends in the null return.
                Long totalMemory = (Long) mBeanServer.getAttribute(new ObjectName("java.lang", "type", "OperatingSystem"), "TotalPhysicalMemorySize");
                Double averageFree = (Double) APMUtil.getGaugeAverage(10, start, end);

                // A Double divided by a Long is floating-point division, so the rate keeps its
                // fraction, and the detail shows it with two decimals.
                Double averageFreeRate = (averageFree / totalMemory) * 100;
               
                // At or above the limit the score goes from 75 at the limit to 100 when all memory
                // is free, and below it from 75 down to 0 when none is. With limit 5, a free rate of
                // 43 scores 85.
                if (averageFreeRate >= limit) {
                    double score = 75 + ((averageFreeRate - limit) / Double.valueOf(100 - limit)) * 25D;
                    result.setScore((int) Math.floor(score));
                } else {
                    // Below the limit the score rises linearly from 0: with limit 5, a free rate
                    // of 2 scores 30.
                    double score = ((averageFreeRate) / Double.valueOf(limit)) * 75D;
                    result.setScore((int) Math.floor(score));
                }
                result.addDetail(ResourceBundleUtil.getMessage("memoryUsageCheck.msg", new String[]{String.format("%.2f", averageFreeRate), Integer.toString(range)}), "/web/console/monitor/apm", null);

            } else {
                result.setStatus(GovHealthCheckResult.Status.INFO);
                result.addDetail(ResourceBundleUtil.getMessage("responseTimesCheck.performanceNotEnabled"), "/web/console/monitor/apm", null);
            }

            return result;
        } catch (Exception ex) {
            // The empty message leaves the log entry to carry only the exception itself.
            LogUtil.error(getClassName(), ex,"");
           
        }
        return null;
    }
}
