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
        return getProperties(obj);
    }

    /** A JSON object's values as the platform hands settings on: an object as a Map, an array as Object[], recursively. */
    public static Map<String, Object> getProperties(JSONObject obj) {
        Map<String, Object> properties = new java.util.HashMap<String, Object>();
        for (String key : obj.keySet()) {
            properties.put(key, getValue(obj.get(key)));
        }
        return properties;
    }

    private static Object getValue(Object value) {
        if (value instanceof JSONObject) {
            return getProperties((JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            Object[] values = new Object[((org.json.JSONArray) value).length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = getValue(((org.json.JSONArray) value).get(i));
            }
            return values;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }

    public static final String SECURE_VALUE = "%%%%****SECURE_VALUE****%%%%";

    /** The submitted configuration to store: a value left as the secure mask keeps the stored value. */
    public static String propertiesJsonStoreProcessing(String oldJson, String json) {
        JSONObject old = (oldJson != null && oldJson.startsWith("{")) ? new JSONObject(oldJson) : new JSONObject();
        JSONObject obj = new JSONObject(json);
        for (String key : obj.keySet()) {
            if (SECURE_VALUE.equals(obj.opt(key)) && old.has(key)) {
                obj.put(key, old.get(key));
            }
        }
        return obj.toString();
    }

    /** The stored configuration as the editor loads it. */
    public static String propertiesJsonLoadProcessing(String json) {
        return new JSONObject(json).toString();
    }

    /** The property pages with the help link set on the first page; unchanged when there is no link. */
    public static String injectHelpLink(String helpLink, String json) {
        if (helpLink == null || json == null || !json.trim().startsWith("[")) {
            return json;
        }
        org.json.JSONArray pages = new org.json.JSONArray(json);
        if (pages.length() > 0) {
            pages.getJSONObject(0).put("helplink", helpLink);
        }
        return pages.toString();
    }

    /** The default values of the property options (pages of properties): a JSON object of each property's "value" by name. */
    public static String getDefaultPropertyValues(String json) {
        JSONObject values = new JSONObject();
        if (json == null || !json.trim().startsWith("[")) {
            return values.toString();
        }
        org.json.JSONArray pages = new org.json.JSONArray(json);
        for (int i = 0; i < pages.length(); i++) {
            org.json.JSONArray props = pages.getJSONObject(i).optJSONArray("properties");
            for (int j = 0; props != null && j < props.length(); j++) {
                JSONObject prop = props.getJSONObject(j);
                if (prop.has("name") && prop.has("value")) {
                    values.put(prop.getString("name"), prop.get("value"));
                }
            }
        }
        return values.toString();
    }
}
