// Stand-in for the platform core's property utility.
package org.prinevik.plugin.property.service;

import java.util.Map;

import org.json.JSONObject;

public class PropertyUtil {

    /** The property values of a saved plugin configuration (a JSON object, or {"properties": {...}}). */
    public static Map<String, Object> getPropertiesValueFromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new java.util.HashMap<String, Object>();
        }
        JSONObject obj = new JSONObject(json);
        if (obj.optJSONObject("properties") != null) {
            obj = obj.getJSONObject("properties");
        }
        return obj.toMap();
    }
}
