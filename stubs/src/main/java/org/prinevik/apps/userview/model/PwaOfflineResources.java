// Stand-in for the platform core: an element that names the static files a progressive web app caches.
package org.prinevik.apps.userview.model;

import java.util.Set;

public interface PwaOfflineResources {

    Set<String> getOfflineStaticResources();
}
