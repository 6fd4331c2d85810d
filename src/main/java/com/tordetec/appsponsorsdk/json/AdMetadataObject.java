/*
 * Reads fields from a parsed bid response on demand: every getter looks its key up in the wrapped
 * JSONObject each time it is called. Missing keys give the opt defaults, "" for text and zero for
 * sizes.
 */
package com.tordetec.appsponsorsdk.json;

import org.json.JSONObject;

/**
 * One parsed bid response. The external arguments stay a JSON object in a string, "" when absent.
 */
public class AdMetadataObject {
    private static final String APS_RESPONSE_HTML_KEY = "html";
    private static final String APS_RESPONSE_WIDTH_KEY = "width";
    private static final String APS_RESPONSE_HEIGHT_KEY = "height";
    private static final String APS_RESPONSE_CLICK_URL_KEY = "click_url";
    private static final String APS_RESPONSE_WIN_URL_KEY = "win_url";
    private static final String APS_RESPONSE_EXTERNAL_ARGS_KEY = "external_args";

    /**
     * Kept by reference, so later changes to the same object show through the getters.
     */
    private final JSONObject jsonObject;

    public AdMetadataObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getHtml() {
        return jsonObject.optString(APS_RESPONSE_HTML_KEY);
    }

    /** @return the width in dp */
    public int getWidth() {
        return jsonObject.optInt(APS_RESPONSE_WIDTH_KEY);
    }

    /** @return the height in dp */
    public int getHeight() {
        return jsonObject.optInt(APS_RESPONSE_HEIGHT_KEY);
    }

    public String getClickUrl() {
        return jsonObject.optString(APS_RESPONSE_CLICK_URL_KEY);
    }

    public String getWinUrl() {
        return jsonObject.optString(APS_RESPONSE_WIN_URL_KEY);
    }

    public String getExternalArgs() {
        // The arguments may arrive as a nested object or as a string. A nested object is
        // serialized again, so {"external_args":{"a":1}} gives {"a":1}. Anything else falls back
        // to optString, which gives "" when the key is absent.
        JSONObject args = jsonObject.optJSONObject(APS_RESPONSE_EXTERNAL_ARGS_KEY);
        return args != null ? args.toString() : jsonObject.optString(APS_RESPONSE_EXTERNAL_ARGS_KEY);
    }
}
