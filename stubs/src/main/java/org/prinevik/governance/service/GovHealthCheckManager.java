// Stand-in for the platform core's governance manager (bean "govHealthCheckManager").
package org.prinevik.governance.service;

import java.util.ArrayList;
import java.util.Collection;

import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

public class GovHealthCheckManager {

    private final PluginManager pluginManager;
    private String serverBaseUrl;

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
}
