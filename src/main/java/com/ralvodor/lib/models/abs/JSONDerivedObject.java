package com.ralvodor.lib.models.abs;

import com.ralvodor.lib.utils.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a base object which provides a JSON object derived from the fields
 * of an object. Use this when an object needs to provide a json object which has
 * custom / dynamic data - not a direct copy of the json used to create the object originally
 *
 */
public abstract class JSONDerivedObject {

    public abstract JSONObject generateJSONObject() throws JSONException;

    /**
     * Returns null when generation throws or yields null. The JSONException is only logged and
     * never rethrown to the caller.
     */
    public String generateJSONString() {
        JSONObject json = null;
        try {
            json = generateJSONObject();
        } catch(JSONException e) {
            Log.error(getClass().getSimpleName(), "Error generating JSON object: %s", e.getMessage());
        }
        return (json == null) ? null : json.toString();
    }

    /**
     * Returns null for a null list and an empty array for an empty one. The first item that throws
     * aborts the whole array.
     */
    public static JSONArray generateJSONArrayFromList(List<? extends JSONDerivedObject> items) throws JSONException {
        if (items == null) {
            return null;
        } else {
            JSONArray arr = new JSONArray();
            for (JSONDerivedObject item : items) {
                arr.put(item.generateJSONObject());
            }
            return arr;
        }
    }
}
