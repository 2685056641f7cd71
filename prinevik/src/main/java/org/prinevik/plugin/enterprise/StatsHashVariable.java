/*
 * Resolves "stats" hash variables into platform figures returned as strings, choosing a branch by
 * matching the variable key ignoring case. Single-word keys cover node and process counts, APM
 * transaction data from the last four hours, governance health-check scores and app counts. Dotted
 * keys such as form.total or user.active are split and passed to the builder or directory helpers.
 * Each helper fetches its own beans from the application context and catches its own exceptions,
 * falling back to a default such as "0". The app definition list used for builder counts is loaded
 * once and kept on the instance for later calls.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.prinevik.apm.APMUtil;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.ServerUtil;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.service.DirectoryManagerProxyImpl;
import org.prinevik.governance.model.GovHealthCheck;
import org.prinevik.governance.service.GovHealthCheckManager;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class StatsHashVariable extends DefaultHashVariablePlugin {
    /**
     * Latest app versions loaded on the first getBuilderCount call; once set it is reused for the
     * life of this instance, and nothing here clears it.
     */
    Collection<AppDefinition> appDefinitionListCache;

    public String getName() {
        return "Stats Hash Variable";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getLabel() {
        return "App Stats Hash Variable";
    }

    /**
     * availableSyntax lists each supported key under this prefix, such as stats.nodeCount.
     */
    public String getPrefix() {
        return "stats";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    public String getPropertyOptions() {
        return "";
    }

    public String getDescription() {
        return "Stats Hash Variable to return platform related data";
    }

    /**
     * Returns null for an empty key or for any key no branch matches, and an empty string when a
     * lookup throws; a null key throws at the first check and so also yields an empty string.
     */
    public String processHashVariable(String variableKey) {
        String attributeValue = null;

        // Both beans are fetched before the try, so a failure here is not turned into an empty
        // string.
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");

        try {
            if (variableKey.isEmpty()) {
                return attributeValue;
            }

            // Keys without a dot are whole names; keys with one are split into a category and a
            // type, such as user.active.
            if (!variableKey.contains(".")) {

                if (variableKey.equalsIgnoreCase("nodeCount")) {
                    attributeValue = Integer.toString(ServerUtil.getActiveServerList().length);
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("runningProcess")) {
                    attributeValue = Integer.toString(workflowManager.getRunningProcessSize(null, null, null, null, null, null));
                    return attributeValue;
                }
                if (variableKey.equalsIgnoreCase("completedProcess")) {
                    attributeValue = Integer.toString(workflowManager.getCompletedProcessSize(null, null, null, null, null, null));
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("transactionCount") || variableKey.equalsIgnoreCase("slowTrace") || variableKey.equalsIgnoreCase("errorCount")) {
                    attributeValue = getApmData(variableKey);
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("listOfTransactionApps") || variableKey.equalsIgnoreCase("listOfSlowTraceApps") || variableKey.equalsIgnoreCase("listOfErrorApps")) {
                    attributeValue = getApmDataListOfApps(variableKey);
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("responseTime") || variableKey.equalsIgnoreCase("ResponseTimesCheck") || variableKey.equalsIgnoreCase("MemoryUsageCheck")
                        || variableKey.equalsIgnoreCase("CpuUsageCheck") || variableKey.equalsIgnoreCase("DbConnectionsCheck") || variableKey.equalsIgnoreCase("ErrorRateCheck")) {
                    // The key takes the case of the name it matched, with the first letter
                    // upper-cased, so "responsetimescheck" becomes "ResponseTimesCheck", because the
                    // JSON lookup is case-sensitive.
                    for (String name : new String[] {"responseTime", "ResponseTimesCheck", "MemoryUsageCheck", "CpuUsageCheck", "DbConnectionsCheck", "ErrorRateCheck"}) {
                        if (name.equalsIgnoreCase(variableKey)) {
                            variableKey = name;
                        }
                    }
                    variableKey = variableKey.substring(0, 1).toUpperCase() + variableKey.substring(1);
                    // The result is looked up under a fully qualified check name, for example
                    // org.prinevik.governance.lib.MemoryUsageCheck.
                    attributeValue = getGovernanceHealthCheckData("org.prinevik.governance.lib." + variableKey);
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("performance") || variableKey.equalsIgnoreCase("security") || variableKey.equalsIgnoreCase("qualityAssurance")) {
                    if (variableKey.equalsIgnoreCase("qualityAssurance")) {
                        // The resolved category name is used as the key into the manager's
                        // health-checker map; a name with no entry there yields "0".
                        variableKey = ResourceBundleUtil.getMessage("governance.qualityAssurance");
                    } else if (variableKey.equalsIgnoreCase("security")) {
                        variableKey = ResourceBundleUtil.getMessage("governance.security");
                    } else if (variableKey.equalsIgnoreCase("performance")) {
                        variableKey = ResourceBundleUtil.getMessage("governance.performance");
                    }

                    attributeValue = getGovernanceHealthCheckCategoryData(variableKey);
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("publishedAppCount")) {
                    attributeValue = String.valueOf(appDefinitionDao.findPublishedApps("name", Boolean.FALSE, null, null).size());
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("unpublishedAppCount")) {
                    int totalAppCount = appDefinitionDao.countLatestVersions(null, null, null).intValue();
                    int publishedApp = appDefinitionDao.findPublishedApps("name", Boolean.FALSE, null, null).size();
                    // Counts every app's latest version and subtracts the published ones; for
                    // example 12 apps with 9 published gives "3".
                    attributeValue = String.valueOf(totalAppCount - publishedApp);
                    return attributeValue;
                }

                if (variableKey.equalsIgnoreCase("appList")) {
                    // The empty builder makes every per-app count zero, so only the
                    // comma-separated app names matter here.
                    return getBuilderCount(variableKey, "", appDefinitionDao);
                }

                if (variableKey.equalsIgnoreCase("groupList")) {
                    return getDirectoryData(variableKey, "group");
                }
            } else {
                // The split drops trailing empty parts, so "form." becomes one part and returns
                // null below, while "form.total.x" still uses only the first two parts.
                String[] keyParts = variableKey.split("\\.");

                if (keyParts.length <= 1) {
                    return attributeValue;
                }

                // For example form.total passes type "total" and builder "form"; the category word
                // is matched ignoring case, so UI.total works too.
                if (keyParts[0].equalsIgnoreCase("form") || keyParts[0].equalsIgnoreCase("list") || keyParts[0].equalsIgnoreCase("ui")) {
                    return getBuilderCount(keyParts[1], keyParts[0], appDefinitionDao);
                }

                if (keyParts[0].equalsIgnoreCase("user") || keyParts[0].equalsIgnoreCase("group")) {
                    return getDirectoryData(keyParts[1], keyParts[0]);
                }

                if (keyParts[0].equalsIgnoreCase("app")) {
                    // Only app.total is supported; any other app key returns null.
                    if (keyParts[1].equalsIgnoreCase("total")) {
                        attributeValue = Long.toString(appDefinitionDao.countLatestVersions(null, null, null));
                    }
                    return attributeValue;
                }
            }

        } catch (Exception e) {
            // Any failure in a branch, including a null key, yields an empty string rather than
            // null.
            LogUtil.info(StatsHashVariable.class.getName(), "Failed to retrieving attribute " + variableKey);
            attributeValue = "";
        }
        return attributeValue;
    }

    /**
     * Returns an HTML fragment naming the two apps with the highest summed value of the chosen APM
     * field over the last four hours. A transaction name containing /userview/<appId> is credited
     * to that published app's name, and every other entry adds to an "Others" bucket.
     */
    public String getApmDataListOfApps(String type) {
        JSONObject resultObject = new JSONObject();
        String output = "";

        long to = new Date().getTime();
        // 14400000 ms is four hours.
        long from = to - 14400000; //current time -4 hours
        int count = 0;

        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        String field = "";
        // Compared ignoring case, as the caller matched them. Any other name falls through to
        // errorCount.
        if (type.equalsIgnoreCase("listOfTransactionApps")) {
            field = "transactionCount";
        } else if (type.equalsIgnoreCase("listOfSlowTraceApps")) {
            field = "slowTrace";
        } else {
            field = "errorCount";
        }

        try {
            String node = ServerUtil.getServerName();

            // Summaries are fetched for the current request's server name and this node; with no
            // current request this throws and is caught, leaving the result empty.
            String apm = APMUtil.getSummaries(request.getServerName(), "", from, to, node);
            JSONArray summaries = new JSONArray(apm);

            for (int i = 0; i < summaries.length(); i++) {
                JSONObject obj = summaries.getJSONObject(i);

                if (obj.has(field) && obj.has("transactionName")) {
                    if (obj.getString("transactionName").isEmpty()) {
                        // Skip transactions with empty names
                        continue;
                    }

                    // A non-numeric field value throws here, and the catch below keeps whatever
                    // was summed before it.
                    count = Integer.parseInt(obj.get(field).toString());
                    String appName = "";
                    String transactionName = obj.getString("transactionName");

                    // Extract app ID from URL pattern
                    int appIndex = transactionName.indexOf("/userview/");
                    if (appIndex != -1) {
                        // For /web/userview/crm/home, start points just past /userview/ and the id
                        // runs to the next slash, giving crm; with no later slash the id runs to
                        // the end.
                        int start = appIndex + 10; // Length of "/userview/"
                        int end = transactionName.indexOf("/", start);

                        String appId = "";
                        if (end != -1) {
                            appId = transactionName.substring(start, end);
                        } else {
                            appId = transactionName.substring(start);
                        }

                        if (!appId.isEmpty()) {
                            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                            // An unpublished or unknown id returns null here, and its count goes
                            // to Others.
                            AppDefinition appDef = appService.getPublishedAppDefinition(appId);

                            if (appDef != null) {
                                appName = appDef.getName();
                            }
                        }
                    }

                    // Add to result object
                    if (appName.isEmpty()) {
                        // For APM data entries that don't match app pattern
                        int existingCount = resultObject.optInt("Others", 0);
                        resultObject.put("Others", existingCount + count);
                    } else {
                        // For app-specific entries
                        int existingCount = resultObject.optInt(appName, 0);
                        // Counts for the same app from several transactions add up, so two crm
                        // entries of 3 and 4 give crm 7.
                        resultObject.put(appName, existingCount + count);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.error("Error retrieving APM data", ex, "");
        }

        // Find the top two apps by count
        String topKey = null;
        String secondTopKey = null;

        for (String key : resultObject.keySet()) {
            int val = resultObject.getInt(key);

            // Comparison is strict, so on a tie the key seen first keeps its place. For example
            // A=5, B=9, C=7 ends with top B and second C; the order follows the JSONObject's key
            // set.
            if (topKey == null || resultObject.getInt(topKey) < val) {
                secondTopKey = topKey;
                topKey = key;
            } else if (secondTopKey == null || resultObject.getInt(secondTopKey) < val) {
                secondTopKey = key;
            }
        }

        // Build HTML output
        if (topKey != null) {
            output += "<div class='group-container highlight'><span class='total-no'>" + resultObject.getInt(topKey) + "</span> <span class='app-name'>" + topKey + "</span></div>";
        }

        if (secondTopKey != null) {
            output += "<div class='group-container highlight'><span class='total-no'>" + resultObject.getInt(secondTopKey) + "</span> <span class='app-name'>" + secondTopKey + "</span></div>";
        }
        output += "</div>";

        return output;
    }

    /**
     * Sums the named APM field across every summary for this server and node over the last four
     * hours, returning "0" with no data and the sum so far if a fetch or parse fails.
     */
    public String getApmData(String type) {

        long to = new Date().getTime();
        long from = to - 14400000; //current time -4 hour
        int count = 0;

        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        // The key takes the case of the JSON field it names, as the caller matched it ignoring
        // case, so "TransactionCount" sums transactionCount.
        for (String field : new String[] {"transactionCount", "slowTrace", "errorCount"}) {
            if (field.equalsIgnoreCase(type)) {
                type = field;
            }
        }

        try {
            String node = ServerUtil.getServerName();
            String apm = APMUtil.getSummaries(request.getServerName(), "", from, to, node);
            JSONArray summaries = new JSONArray(apm);

            for (int i = 0; i < summaries.length(); i++) {
                JSONObject obj = summaries.getJSONObject(i);

                if (obj.has(type)) {
                    count += Integer.parseInt(obj.get(type).toString());
                }
            }
        } catch (Exception ex) {
            LogUtil.error("Error retrieving APM data", ex, "");
        }

        return String.valueOf(count);
    }

    /**
     * Returns one check's score from the manager's last results: its numeric score if present,
     * otherwise 100 for pass or info, 50 for warn, 15 for fail and 0 for any other status. A check
     * with no stored result, or no stored results at all, gives "0".
     */
    public String getGovernanceHealthCheckData(String type) {
        String result = "0";

        try {
            GovHealthCheckManager govHealthCheckManager = (GovHealthCheckManager) AppUtil.getApplicationContext().getBean("govHealthCheckManager");
            String json = govHealthCheckManager.getLastResultsJson();

            if (type != null && json != null && !json.isEmpty()) {
                JSONObject obj = new JSONObject(json);

                if (obj.has(type)) {
                    int score = 0;
                    JSONObject check = obj.getJSONObject(type);

                    if (check.has("score")) {
                        score = check.getInt("score");
                    } else {
                        // A result with neither score nor status throws here and the catch leaves
                        // "0".
                        String status = check.get("status").toString();
                        if (status.equalsIgnoreCase("pass") || status.equalsIgnoreCase("info")) {
                            score = 100;
                        } else if (status.equalsIgnoreCase("warn")) {
                            score = 50;
                        } else if (status.equalsIgnoreCase("fail")) {
                            score = 15;
                        }
                    }

                    result = String.valueOf(score);
                }
            }
        } catch (Exception ex) {
            LogUtil.error("Error retrieving Governance Health Check data", ex, "");
        }

        return result;
    }

    /**
     * Averages the scores of the checks registered under the category that have a stored result,
     * scoring statuses as getGovernanceHealthCheckData does; checks without a result are left out
     * of both the sum and the count.
     */
    public String getGovernanceHealthCheckCategoryData(String category) {
        String result = "0";

        try {
            GovHealthCheckManager govHealthCheckManager = (GovHealthCheckManager) AppUtil.getApplicationContext().getBean("govHealthCheckManager");
            Map<String, List<GovHealthCheck>> checker = govHealthCheckManager.getGovHealthChecker();

            String json = govHealthCheckManager.getLastResultsJson();

            if (category != null && json != null && !json.isEmpty()) {
                int totalScore = 0;
                int count = 0;

                JSONObject obj = new JSONObject(json);
                // An unknown category gives null here, so the loop throws and the result stays
                // "0".
                List<GovHealthCheck> healthChecks = checker.get(category);
                for (GovHealthCheck healthCheck : healthChecks) {
                    if (obj.has(healthCheck.getClassName())) {
                        JSONObject check = obj.getJSONObject(healthCheck.getClassName());
                        if (check.has("score")) {
                            totalScore += check.getInt("score");
                        } else {
                            String status = check.get("status").toString();
                            if (status.equalsIgnoreCase("pass") || status.equalsIgnoreCase("info")) {
                                totalScore += 100;
                            } else if (status.equalsIgnoreCase("warn")) {
                                totalScore += 50;
                            } else if (status.equalsIgnoreCase("fail")) {
                                totalScore += 15;
                            }
                        }
                        count += 1;
                    } else {
                        totalScore += 0;
                    }
                }

                // Integer division: pass, warn and fail give (100 + 50 + 15) / 3 = 55. If no check
                // has a result, count is zero, the division throws, and the catch leaves "0".
                result = String.valueOf(totalScore / count);
            }
        } catch (Exception ex) {
            LogUtil.error("Error retrieving Governance Health Check data", ex, "");
        }

        return result;
    }

    /**
     * Builds three views over the latest app versions in one pass: comma-separated app names, a
     * parallel list of per-app counts for the chosen builder, and their total. The type selects
     * which is returned and any other type gives null; apps A with 2 forms and B with 0 give "2,
     * 0" for countPerApp and "2" for total.
     */
    public String getBuilderCount(String type, String builder, AppDefinitionDao appDefinitionDao) {
        int total = 0;
        String result = null;
        String counts = "";
        String appNameList = "";

        Collection<AppDefinition> appDefinitionList = appDefinitionListCache;
        if (appDefinitionList == null) {
            appDefinitionList = appDefinitionDao.findLatestVersions(null, null, null, null, null, null, null);
            appDefinitionListCache = appDefinitionList;
        }

        for (AppDefinition appDef : appDefinitionList) {
            int count = 0;

            String appName = appDef.getName();
            if (!counts.isEmpty()) {
                counts = counts + ", ";
            }
            if (!appNameList.isEmpty()) {
                appNameList = appNameList + ", ";
            }

            // An empty or unknown builder leaves count at zero for every app.
            if (!builder.equalsIgnoreCase("")) {
                if (builder.equalsIgnoreCase("list")) {
                    count = appDef.getDatalistDefinitionList().size();
                } else if (builder.equalsIgnoreCase("form")) {
                    count = appDef.getFormDefinitionList().size();
                } else if (builder.equalsIgnoreCase("ui")) {
                    count = appDef.getUserviewDefinitionList().size();
                }

            }

            appNameList = appNameList + appName;
            counts = counts + count;
            total += count;
        }
        if (type.equalsIgnoreCase("total")) {
            result = Integer.toString(total);
        } else if (type.equalsIgnoreCase("countPerApp")) {
            result = counts;
        } else if (type.equalsIgnoreCase("appList")) {
            result = appNameList;
        }

        return result;
    }

    /**
     * For users, total returns the overall user count, while any other type returns the active or
     * inactive count, or an empty string if unrecognised, by switching type to countPerGroup. For
     * groups, groupList and countPerGroup return parallel comma-separated lists of names and
     * member counts, and total returns the group count.
     */
    public String getDirectoryData(String type, String category) {
        String counts = "";
        String groupNameList = "";
        int total = 0;
        String result = null;

        DirectoryManagerProxyImpl directoryManager = (DirectoryManagerProxyImpl) AppUtil.getApplicationContext().getBean("directoryManager");

        if (category.equalsIgnoreCase("user")) {
            if (!type.equalsIgnoreCase("total")) {
                if (type.equalsIgnoreCase("active")) {
                    // The active branch passes "1" and the inactive branch "0" as the last
                    // argument, with the other filters null.
                    counts = directoryManager.getTotalUsers(null, null, null, null, null, null, "1").toString();
                } else if (type.equalsIgnoreCase("inactive")) {
                    counts = directoryManager.getTotalUsers(null, null, null, null, null, null, "0").toString();
                }

                type = "countPerGroup";
            }

            // Fetched even after type has been switched, though only the total branch returns it.
            total = directoryManager.getTotalUsers().intValue();
        } else if (category.equalsIgnoreCase("group")) {
            Collection<Group> groups = directoryManager.getGroupsByOrganizationId(null, null, null, null, null, null);

            if (groups != null) {
                for (Group group : groups) {
                    if (!groupNameList.isEmpty()) {
                        groupNameList = groupNameList + ", ";
                    }
                    if (!counts.isEmpty()) {
                        counts = counts + ", ";
                    }

                    // Member count per group, in the same order as the names appended below.
                    int count = group.getUsers().size();
                    counts = counts + count;
                    groupNameList = groupNameList + group.getName();
                }
            }

            total = directoryManager.getTotalGroups().intValue();
        }

        if (type.equalsIgnoreCase("total")) {
            result = Integer.toString(total);
        } else if (type.equalsIgnoreCase("countPerGroup")) {
            result = counts;
        } else if (type.equalsIgnoreCase("groupList")) {
            result = groupNameList;
        }
        return result;
    }

    /**
     * Lists the keys offered to users, each under the stats prefix; processHashVariable matches
     * them ignoring case, so stats.UI.total and stats.responseTimesCheck resolve like their other
     * casings.
     */
    public Collection<String> availableSyntax() {
        Collection<String> syntax = new ArrayList<String>();

        syntax.add("stats.transactionCount");
        syntax.add("stats.slowTrace");
        syntax.add("stats.errorCount");
        syntax.add("stats.listOfTransactionApps");
        syntax.add("stats.listOfSlowTraceApps");
        syntax.add("stats.listOfErrorApps");
        syntax.add("stats.runningProcess");
        syntax.add("stats.completedProcess");
        syntax.add("stats.responseTimesCheck");
        syntax.add("stats.memoryUsageCheck");
        syntax.add("stats.cpuUsageCheck");
        syntax.add("stats.dbConnectionsCheck");
        syntax.add("stats.errorRateCheck");
        syntax.add("stats.nodeCount");
        syntax.add("stats.publishedAppCount");
        syntax.add("stats.unpublishedAppCount");
        syntax.add("stats.user.active");
        syntax.add("stats.user.inactive");
        syntax.add("stats.user.total");
        syntax.add("stats.appList");
        syntax.add("stats.app.total");
        syntax.add("stats.form.countPerApp");
        syntax.add("stats.form.total");
        syntax.add("stats.list.countPerApp");
        syntax.add("stats.list.total");
        syntax.add("stats.UI.countPerApp");
        syntax.add("stats.UI.total");
        syntax.add("stats.groupList");
        syntax.add("stats.group.countPerGroup");
        syntax.add("stats.group.total");

        return syntax;
    }

    public String getPropertyAssistantDefinition() {
        // Reads the property assistant definition from a JSON resource bundled with the plugin.
        return AppUtil.readPluginResource(getClass().getName(), "/properties/assist/statsHashVariable.json", null, true, null);
    }
}
