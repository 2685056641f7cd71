// Stand-in for the platform core: an identity provider that keeps its own links and users.
package org.prinevik.directory.model.idp;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface CustomManagedIdentityProviderPlugin extends IdentityProviderPlugin {

    /** Serves the provider's own management page and actions (the platform's /web/idp/{uuid}/managedService). */
    void managedService(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
