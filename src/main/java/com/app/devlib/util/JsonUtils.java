package com.app.devlib.util;

import org.json.JSONObject;

import java.net.URLDecoder;

/**
 * Readers of JSONObject values that give the empty value (""/0/false) for a missing or null key
 * instead of throwing.
 */
public class JsonUtils {

    /**
     * The value with %XX escapes decoded ("+" is kept); text that is not validly escaped is
     * returned as it is.
     */
    public static String validStringIsNull(JSONObject json, String key) {
        String value = validStringIsNullNoDecode(json, key);
        try {
            // Escaping + first keeps a literal plus from decoding into a space.
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static String validStringIsNullNoDecode(JSONObject json, String key) {
        // isNull also covers a JSON null, which optString would return as the text "null".
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }

    public static int validIntIsNull(JSONObject json, String key) {
        // Missing or non-numeric values also give 0 through optInt.
        return json == null ? 0 : json.optInt(key);
    }

    public static boolean validBooleanIsNull(JSONObject json, String key) {
        return json != null && json.optBoolean(key);
    }
}
