// Stand-in for the platform core's interface of plugins that adjust the case of the column names in a definition.
package org.prinevik.apps.form.model;

import org.json.JSONObject;

public interface AutoCaseHandleCapable {

    /** The definition as JSON text, its column names adjusted to the database's case. */
    String autoCaseHandleEnabled(JSONObject obj);
}
