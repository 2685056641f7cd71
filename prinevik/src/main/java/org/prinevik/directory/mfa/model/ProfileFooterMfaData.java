/*
 * Immutable holder that pairs an MFA plugin with whether it is linked and a nonce string.
 */
package org.prinevik.directory.mfa.model;

import org.prinevik.directory.model.mfa.MfaPlugin;
import org.prinevik.directory.model.service.IdpMfaUtil;

public class ProfileFooterMfaData {
    private final MfaPlugin plugin;
    private final boolean linked;
    private final String nonce;

    public ProfileFooterMfaData(MfaPlugin plugin, boolean linked, String nonce) {
        this.plugin = plugin;
        this.linked = linked;
        this.nonce = nonce;
    }
   
    public MfaPlugin getPlugin() {
        return plugin;
    }
    
    /**
     * Computed from the plugin on each call through IdpMfaUtil, the same name MfaPluginRepository
     * compares against configured entries.
     */
    public String getClassName() {
        return IdpMfaUtil.getClassName(plugin);
    }

    public boolean isLinked() {
        return linked;
    }

    public String getNonce() {
        return nonce;
    }
}
