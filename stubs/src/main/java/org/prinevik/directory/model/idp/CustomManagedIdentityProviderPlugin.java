// Stand-in for the platform core: an identity provider that keeps its own links and users.
package org.prinevik.directory.model.idp;

public interface CustomManagedIdentityProviderPlugin extends IdentityProviderPlugin {
}
