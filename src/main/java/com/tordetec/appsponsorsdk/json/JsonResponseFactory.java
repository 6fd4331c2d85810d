/*
 * Turns ad server text into wrapper objects, and both public methods go through one parse step.
 * Null or malformed input becomes ParseException there. The external-args path first maps null or
 * empty text to an empty object, so that wrapper reads only defaults instead of failing.
 */
package com.tordetec.appsponsorsdk.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the ad server's JSON.
 */
public class JsonResponseFactory {
    /**
     * @throws ParseException when the response is missing or not a JSON object
     */
    public AdMetadataObject parseCachedResponse(String json) throws ParseException {
        return new AdMetadataObject(parse(json));
    }

    /**
     * Missing or empty arguments give an object whose getters all return their defaults.
     *
     * @throws ParseException when the arguments are not a JSON object
     */
    public ExternalArgsObject parseExternalArgs(String json) throws ParseException {
        return new JsonExternalArgsObject(json == null || json.isEmpty() ? new JSONObject() : parse(json));
    }

    private static JSONObject parse(String json) throws ParseException {
        if (json == null) {
            throw new ParseException("No response");
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Wraps the JSONException so callers deal with one checked type.
            throw new ParseException(e);
        }
    }
}
