/*
 * Wraps a JSONObject that may be null and answers typed lookups. Through has, a missing object, a
 * missing key and an explicit JSON null are all treated the same way. Nested objects come back
 * wrapped, so deeper lookups follow the same rules, but getObject itself can return null.
 */
package com.belriza.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;

/**
 * A null-safe view of a JSON object: a missing key, a null value or a missing object gives null
 * or the default that the caller passes.
 */
public class JSONWrapper {
    private final JSONObject mData;

    public JSONWrapper(JSONObject data) {
        mData = data;
    }

    private boolean has(String key) {
        // A key holding JSON null is present as far as has is concerned, so isNull is what makes
        // it read as missing here.
        return mData != null && mData.has(key) && !mData.isNull(key);
    }

    public String getString(String key) {
        return has(key) ? mData.optString(key) : null;
    }

    public int getInt(String key, int defaultValue) {
        // A value that is present but not numeric still falls back through optInt: {"n":"abc"}
        // with default 5 gives 5.
        return has(key) ? mData.optInt(key, defaultValue) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        return has(key) ? mData.optLong(key, defaultValue) : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return has(key) ? mData.optBoolean(key, defaultValue) : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        return has(key) ? mData.optDouble(key, defaultValue) : defaultValue;
    }

    public JSONWrapper getObject(String key) {
        JSONObject object = has(key) ? mData.optJSONObject(key) : null;
        // A value that is present but is not an object gives null, the same as a missing key.
        return object == null ? null : new JSONWrapper(object);
    }

    /**
     * @return the array, or null when the key is missing
     * @throws JSONException when the value is not an array
     */
    public JSONArray getJSONArray(String key) throws JSONException {
        // Unlike the other getters, this one throws on a value of the wrong type instead of
        // falling back.
        return has(key) ? mData.getJSONArray(key) : null;
    }

    public Iterator<String> keys() {
        // Gives an empty iterator when there is no object, so callers can loop without a null
        // check.
        return mData == null ? Collections.<String>emptyIterator() : mData.keys();
    }
}
