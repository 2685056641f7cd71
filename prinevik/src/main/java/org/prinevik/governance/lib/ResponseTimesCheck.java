/*
 * Scores how many slow responses happened since the previous check. performCheck asks APMUtil for
 * transactions on this server's base URL that took longer than timeLimitSecond within the window,
 * sums their counts and scores the total against countLimit. Each returned row's transaction name
 * is escaped and appended to an HTML list. That list goes into more info, along with a detail
 * message, only when the total is above zero. The base URL comes from the govHealthCheckManager
 * bean. Without the APM source, the result is INFO with a message and no score.
 */
package org.prinevik.governance.lib;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.prinevik.apm.APMUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.governance.model.GovHealthCheckResult;
import org.prinevik.governance.service.GovHealthCheckManager;

/**
 * Check the count of the response times exceeding the set limit
 */
public class ResponseTimesCheck extends GovHealthCheckAbstract {

    @Override
    public String getName() {
        return "ResponseTimesCheck";
    }

    @Override
    public String getVersion() {
        return "8.0-SNAPSHOT";
    }

    @Override
    public String getLabel() {
        return "Response Times";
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
        return AppUtil.readPluginResource(getClass().getName(), "/properties/governance/responseTimesCheck.json", null, true, null);
    }

    @Override
    public String getCategory() {
        return ResourceBundleUtil.getMessage("governance.performance");
    }

    @Override
    public String getSortPriority() {
        return "3";
    }

    @Override
    public GovHealthCheckResult performCheck(Date lastCheck, long intervalInMs, GovHealthCheckResult prevResult) {
        GovHealthCheckResult result = new GovHealthCheckResult();
        if (APMUtil.isGlowrootAvailable()) {
            //get parameters
            int timeLimitSecond = 30;
            // The defaults of 30 seconds and 10 slow responses hold when a property is empty or is
            // not an integer.
            String timeLimitSecondStr = getPropertyString("timeLimitSecond");
            if (!timeLimitSecondStr.isEmpty()) {
                try {
                    timeLimitSecond = Integer.parseInt(timeLimitSecondStr);
                } catch (Exception e) {
                    //ignore
                }
            }

            int countLimit = 10;
            String countLimitStr = getPropertyString("countLimit");
            if (!countLimitStr.isEmpty()) {
                try {
                    countLimit = Integer.parseInt(countLimitStr);
                } catch (Exception e) {
                    //ignore
                }
            }

            //execute query
            Long count = 0L;

            String moreInfo = "<h4>" + ResourceBundleUtil.getMessage("responseTimesCheck.url") + "</h4>";

            long start = 0;
            long end = new Date().getTime();
            // The window runs from the last check to now, or reaches back intervalInMs on the
            // first run.
            if (lastCheck != null) {
                start = lastCheck.getTime();
            } else {
                start = end - intervalInMs;
            }

            GovHealthCheckManager govHealthCheckManager = (GovHealthCheckManager)AppUtil.getApplicationContext().getBean("govHealthCheckManager");
            // The threshold is passed as a long count of seconds. Each returned row must hold a
            // Long under COUNT and a String under TRANSACTION_NAME, and each row adds one line to
            // the list.
            Collection<Map<String, Object>> slows = APMUtil.getSlowResponses(govHealthCheckManager.getServerBaseUrl(), start, end, timeLimitSecond * 1L);
            for (Map row: slows) {
                count += (Long) row.get("COUNT");
                moreInfo += escapeHtml((String) row.get("TRANSACTION_NAME")) + "<br/>";
            }

            // Up to countLimit the score falls from 100 to 75, and beyond it the score drops 75
            // for every further countLimit slow responses. With countLimit 10, a total of 4 scores
            // 90, 10 scores 75 and 15 scores 37.
            if (count <= countLimit) {
                double score = 100 - (Double.valueOf(count) / Double.valueOf(countLimit)) * 25D;
                result.setScore((int) Math.floor(score));
            } else {
                double score = (1 - (Double.valueOf(count) - Double.valueOf(countLimit)) / Double.valueOf(countLimit)) * 75D;
                result.setScore((int) Math.floor(score));
            }
            // With no slow responses the result holds only its score, which is 100 in that case.
            if (count > 0) {
                result.addDetail(ResourceBundleUtil.getMessage("responseTimesCheck.fail", new String[]{Long.toString(count), Integer.toString(timeLimitSecond)}), "/web/console/monitor/apm", null);
                result.setMoreInfo(moreInfo);
            }
        } else {
            result.setStatus(GovHealthCheckResult.Status.INFO);
            result.addDetail(ResourceBundleUtil.getMessage("responseTimesCheck.performanceNotEnabled"), "/web/console/monitor/apm", null);
        }

        return result;
    }

    /**
     * Replaces &, <, >, double quotes and single quotes with entities. A null name becomes the
     * text null through String.valueOf.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
