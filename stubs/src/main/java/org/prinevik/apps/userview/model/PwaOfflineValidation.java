// Stand-in for the platform core: an element that warns when it cannot work offline in a progressive web app.
package org.prinevik.apps.userview.model;

import java.util.Map;

public interface PwaOfflineValidation {

    enum WARNING_TYPE { SUPPORTED, NOT_SUPPORTED, READONLY }

    Map<WARNING_TYPE, String[]> validation();
}
