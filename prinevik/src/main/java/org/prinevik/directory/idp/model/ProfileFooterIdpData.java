/*
 * Immutable bundle of what one identity provider entry needs for display: the plugin, its button
 * state, an action URL and a nonce. Multi-instance status is not stored but derived from the
 * plugin's runtime type on each call.
 */
package org.prinevik.directory.idp.model;

import org.prinevik.directory.model.idp.IdentityProviderPlugin;
import org.prinevik.directory.model.idp.MultiInstanceIdentityProviderPlugin;

public class ProfileFooterIdpData {
    private final IdentityProviderPlugin plugin;
    private final ButtonState buttonState;
    private final String actionUrl;
    private final String nonce;

    public ProfileFooterIdpData(IdentityProviderPlugin plugin, ButtonState buttonState, String actionUrl, String nonce) {
        this.plugin = plugin;
        this.buttonState = buttonState;
        this.actionUrl = actionUrl;
        this.nonce = nonce;
    }

    public IdentityProviderPlugin getPlugin() {
        return plugin;
    }

    public ButtonState getButtonState() {
        return buttonState;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getNonce() {
        return nonce;
    }

    public boolean isMultiInstance() {
        // A null plugin gives false, since instanceof is false for null.
        return plugin instanceof MultiInstanceIdentityProviderPlugin;
    }

    /**
     * Constant names are lowercase, so their name() strings are lowercase as well.
     */
    public enum ButtonState {
        linked, unlinked, managed
    }
}
