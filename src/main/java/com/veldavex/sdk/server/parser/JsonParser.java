/*
 * Helpers that pull a named object section or a string value out of JSON given as text or as an
 * already parsed JSONObject. The String overloads parse the text and delegate to the JSONObject
 * overloads, and every method answers failure with null instead of throwing.
 */
package com.veldavex.sdk.server.parser;

import com.veldavex.sdk.utils.OTLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public JSONObject getSection(String json, String sectionName) {
        try {
            if (json == null) {
                return null;
            }
            JSONObject jObject = new JSONObject(json);
            return getSection(jObject, sectionName);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getSection(JSONObject json, String sectionName) {
        if (json == null) {
            return null;
        }
        return json.optJSONObject(sectionName);
    }

    public String parseStringValue(String jsonObject, String name) {
        try {
            if (jsonObject == null) {
                return null;
            }
            JSONObject object = new JSONObject(jsonObject);
            return parseStringValue(object, name);
        } catch (Exception e) {
            OTLog.e(e);
        }
        return null;
    }

    public String parseStringValue(JSONObject jsonObject, String name) {
        try {
            if (jsonObject == null) {
                return null;
            }
            // A present object without the key gives an empty string, while null input or
            // unparsable text gives null, so callers can tell the two apart.
            return jsonObject.optString(name);
        } catch (Exception e) {
            OTLog.e(e);
        }
        return null;
    }
}
