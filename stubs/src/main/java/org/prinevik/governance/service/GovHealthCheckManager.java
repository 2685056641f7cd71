// Stand-in for the platform core's governance manager (bean "govHealthCheckManager").
package org.prinevik.governance.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.prinevik.governance.model.GovHealthCheck;
import org.prinevik.governance.model.GovHealthCheckResult;

import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

public class GovHealthCheckManager {

    private final PluginManager pluginManager;
    private String serverBaseUrl;
    private Date lastCheck;
    private final Map<String, GovHealthCheckResult> lastResults = new LinkedHashMap<String, GovHealthCheckResult>();

    /** The interval over which a first run of the checks looks back. */
    static final long CHECK_INTERVAL_MS = 60000;

    public GovHealthCheckManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /** The health checks among the registered plugins. */
    public Collection<GovHealthCheckAbstract> getHealthChecks() {
        Collection<GovHealthCheckAbstract> checks = new ArrayList<GovHealthCheckAbstract>();
        for (Plugin plugin : pluginManager.list(GovHealthCheckAbstract.class)) {
            checks.add((GovHealthCheckAbstract) plugin);
        }
        return checks;
    }

    /** The base URL the platform serves on (set by the host's web start); null when it serves none. */
    public String getServerBaseUrl() {
        return serverBaseUrl;
    }

    public void setServerBaseUrl(String serverBaseUrl) {
        this.serverBaseUrl = serverBaseUrl;
    }

    /** The health checks by category label, in the order they are registered. */
    public Map<String, List<GovHealthCheck>> getGovHealthChecker() {
        Map<String, List<GovHealthCheck>> checker = new LinkedHashMap<String, List<GovHealthCheck>>();
        for (GovHealthCheckAbstract check : getHealthChecks()) {
            checker.computeIfAbsent(check.getCategory(), k -> new ArrayList<GovHealthCheck>()).add(new GovHealthCheck(check.getClassName()));
        }
        return checker;
    }

    /**
     * Runs the health checks over the time since the last run (the last interval on the first) and
     * gives their results by class name: {"score": n} or {"status": s} as each result holds them.
     */
    public synchronized String getLastResultsJson() {
        Date now = new Date();
        JSONObject json = new JSONObject();
        for (GovHealthCheckAbstract check : getHealthChecks()) {
            GovHealthCheckResult result = check.performCheck(lastCheck, CHECK_INTERVAL_MS, lastResults.get(check.getClassName()));
            lastResults.put(check.getClassName(), result);
            JSONObject obj = new JSONObject();
            if (result.getScore() != null) {
                obj.put("score", result.getScore());
            }
            if (result.getStatus() != null) {
                obj.put("status", result.getStatus().name());
            }
            json.put(check.getClassName(), obj);
        }
        lastCheck = now;
        return json.toString();
    }
}
