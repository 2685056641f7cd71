/*
 * Scores the share of failed requests since the previous check. performCheck sums transaction and
 * error counts per URL from APMUtil's rolling data for this server's base URL, turns them into a
 * whole-number error percentage and scores it against maxErrorRate. URLs with any error are
 * gathered into an HTML list, with escapeHtml keeping them from breaking the markup, and the list
 * is attached as more info only when errors were found. The base URL comes from the
 * govHealthCheckManager bean in the application context. Without the APM source, the result is
 * INFO with a message and no score.
 */
package org.prinevik.governance.lib;

import java.util.Date;
import java.util.Map;

import org.prinevik.apm.APMUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.governance.model.GovHealthCheckResult;
import org.prinevik.governance.service.GovHealthCheckManager;

public class ErrorRateCheck extends GovHealthCheckAbstract {

    @Override
    public String getName() {
        return "ErrorRateCheck";
    }

    @Override
    public String getVersion() {
        return "8.0-SNAPSHOT";
    }

    @Override
    public String getLabel() {
        return "Error Rate";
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
        return AppUtil.readPluginResource(getClass().getName(), "/properties/governance/errorRateCheck.json", null, true, null);
    }

    @Override
    public String getCategory() {
        return ResourceBundleUtil.getMessage("governance.qualityAssurance");
    }

    @Override
    public String getSortPriority() {
        return "1";
    }

    @Override
    public GovHealthCheckResult performCheck(Date lastCheck, long intervalInMs, GovHealthCheckResult prevResult) {
        GovHealthCheckResult result = new GovHealthCheckResult();
        if (APMUtil.isGlowrootAvailable()) {

            // The default of 10 percent stays when the property is empty or is not a number.
            double maxErrorRate = 10D;
            String maxErrorRateStr = getPropertyString("maxErrorRate");
            if (!maxErrorRateStr.isEmpty()) {
                try {
                    maxErrorRate = Double.parseDouble(maxErrorRateStr);
                } catch (Exception e) {
                    //ignore
                }
            }

            //execute query
            Long count = 0L;
            Long error = 0L;

            String moreInfo = "<h4>" + ResourceBundleUtil.getMessage("responseTimesCheck.url") + "</h4>";

            long start = 0;
            long end = new Date().getTime();
            // The window starts at the last check, so each run covers only the time since the one
            // before. On the first run it reaches back intervalInMs from now.
            if (lastCheck != null) {
                start = lastCheck.getTime();
            } else {
                start = end - intervalInMs;
            }

            GovHealthCheckManager govHealthCheckManager = (GovHealthCheckManager)AppUtil.getApplicationContext().getBean("govHealthCheckManager");
            Map<String, Map<String, Object>> requests = APMUtil.queryRollingData(new String[] {"sum(transaction_count) as count", "sum(error_count) as error"}, null, null, govHealthCheckManager.getServerBaseUrl(), null, start, end);

            for (String url: requests.keySet()) {
                Map<String, Object> row = requests.get(url);
                // Values are read under the upper-case keys COUNT and ERROR and cast to Long.
                Long urlCount = (Long) row.get("COUNT");
                Long urlErrors = (Long) row.get("ERROR");

                count += urlCount;
                error += urlErrors;

                if (urlErrors > 0) {
                    moreInfo += escapeHtml(url) + "<br/>";
                }
            }

            if (error > 0 && count > 0) {
                // The rate is floored to a whole percent before scoring and display: 3 errors in
                // 40 transactions give 7.5, so 7, shown as 7.00.
                Double errorRate = Math.floor(Double.valueOf(error) / Double.valueOf(count) * 100D);
                // The score runs from 100 down to 75 up to maxErrorRate, then from 75 towards 0 at
                // 100 percent. With maxErrorRate 10, a rate of 7 scores 82 and a rate of 55 scores
                // 37.
                if (errorRate <= maxErrorRate) {
                    double score = 100 - (errorRate / maxErrorRate) * 25D;
                    result.setScore((int) Math.floor(score));
                } else {
                    double score = 75 - ((errorRate - maxErrorRate)/ (100D-maxErrorRate)) * 75D;
                    result.setScore((int) Math.floor(score));
                }

                result.addDetail(ResourceBundleUtil.getMessage("errorRateCheck.fail", new String[]{String.format("%.2f", errorRate)}), "/web/console/monitor/apm", null);
                result.setMoreInfo(moreInfo);
            } else {
                // No errors, or no traffic at all, counts as fully healthy, with no detail and no
                // URL list.
                result.setScore(100);
            }

        } else {
            result.setStatus(GovHealthCheckResult.Status.INFO);
            result.addDetail(ResourceBundleUtil.getMessage("responseTimesCheck.performanceNotEnabled"), "/web/console/monitor/apm", null);
        }
        return result;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character. A
     * null value is rendered as the text null through String.valueOf.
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
