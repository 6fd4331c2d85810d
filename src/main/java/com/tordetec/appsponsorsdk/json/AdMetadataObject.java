package com.tordetec.appsponsorsdk.json;

import org.json.JSONObject;

/**
 * One parsed bid response. The external arguments stay a JSON object in a string, "" when absent.
 */
public class AdMetadataObject {
    public static final String KEY_HTML = "html";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_CLICK_URL = "click_url";
    public static final String KEY_WIN_URL = "win_url";
    public static final String KEY_EXTERNAL_ARGS = "external_args";

    private final JSONObject jsonObject;

    public AdMetadataObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getHtml() {
        return jsonObject.optString(KEY_HTML);
    }

    /** @return the width in dp */
    public int getWidth() {
        return jsonObject.optInt(KEY_WIDTH);
    }

    /** @return the height in dp */
    public int getHeight() {
        return jsonObject.optInt(KEY_HEIGHT);
    }

    public String getClickUrl() {
        return jsonObject.optString(KEY_CLICK_URL);
    }

    public String getWinUrl() {
        return jsonObject.optString(KEY_WIN_URL);
    }

    public String getExternalArgs() {
        JSONObject args = jsonObject.optJSONObject(KEY_EXTERNAL_ARGS);
        return args != null ? args.toString() : jsonObject.optString(KEY_EXTERNAL_ARGS);
    }
}
