// Stand-in for the platform core's identity provider manager interface.
package org.prinevik.directory.model.service;

public interface IdentityProviderManager {
}
