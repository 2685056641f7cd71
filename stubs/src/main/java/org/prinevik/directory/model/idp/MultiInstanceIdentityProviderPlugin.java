// Stand-in for the platform core: an identity provider that may be configured more than once.
package org.prinevik.directory.model.idp;

public interface MultiInstanceIdentityProviderPlugin extends IdentityProviderPlugin {

    String getConfigName();
}
