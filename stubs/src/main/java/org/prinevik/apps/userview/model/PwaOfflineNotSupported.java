// Stand-in for the platform core: marks an element that does not work offline in a progressive web app.
package org.prinevik.apps.userview.model;

public interface PwaOfflineNotSupported {
}
