// Stand-in for the platform core: marks an element shown readonly when a progressive web app is offline.
package org.prinevik.apps.userview.model;

public interface PwaOfflineReadonly {
}
