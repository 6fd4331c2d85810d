/*
 * Reads ad response values out of the JSONObject given at construction, one fixed key per getter.
 * String getters use optString and int getters use optInt, so a missing or unconvertible key
 * yields an empty string or 0 rather than an exception; only the latency getter supplies its own
 * default. getTrackUrls is the one method that scans every key, copying each entry whose key
 * starts with a shared prefix into a new JSONObject.
 */
package com.tordetec.appsponsorsdk.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonExternalArgsObject implements ExternalArgsObject {

	/**
	 * Fallback returned by getVastMaxLatency when the response has no usable vast_max_latency
	 * value.
	 */
	private static final int APS_MAX_NETWORK_LATENCY = 500;

    /**
     * Matched with startsWith, not as a regular expression, so any key that merely begins with
     * this text counts as a track key.
     */
    public static final String TRACK_KEY_PATTERN = "vast_track_url_videoStateTrack";
    private static final String APS_RESPONSE_VOXEL_START_TRACK_URL_KEY = "voxel_start_track_url";
    private static final String APS_RESPONSE_VOXEL_TRACK_URL_KEY = "voxel_track_url";
    private static final String APS_RESPONSE_VOXEL_CAMPAIGN_ID_KEY = "VXLClientConnectionOptionCampaignId";
    private static final String APS_RESPONSE_VOXEL_INTERSTITIAL_ENABLED_KEY = "VXLInterstitialEnabled";
    private static final String APS_RESPONSE_VAST_MEDIA_FILE_KEY = "vast_media_file";
    private static final String APS_RESPONSE_VAST_DURATION_KEY = "vast_duration";
    private static final String APS_RESPONSE_VAST_NO_SKIPPABLE_KEY = "vastNoSkippable";
    private static final String APS_RESPONSE_DEFER_AD_CLICK_KEY = "deferAdClick";
    private static final String APS_RESPONSE_VAST_MAX_LATENCY_KEY = "vast_max_latency";
    /**
     * This key does not begin with TRACK_KEY_PATTERN, so getTrackUrls leaves it out and it is read
     * only through getVastTrackUrlEnd.
     */
    private static final String APS_RESPONSE_TRACK_END_KEY = "vast_track_url_end";

    private final JSONObject jsonObject;

    public JsonExternalArgsObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }


    public String getVoxelStartTrackUrl() {
        return jsonObject.optString(APS_RESPONSE_VOXEL_START_TRACK_URL_KEY);
    }

    public String getVoxelTrackUrl() {
        return jsonObject.optString(APS_RESPONSE_VOXEL_TRACK_URL_KEY);
    }

    public int getVoxelCampaignId() {
        return jsonObject.optInt(APS_RESPONSE_VOXEL_CAMPAIGN_ID_KEY);
    }

    public String getVastMediaFile() {
        return jsonObject.optString(APS_RESPONSE_VAST_MEDIA_FILE_KEY);
    }

    public int getVoxelInterstitialEnabled() {
        return jsonObject.optInt(APS_RESPONSE_VOXEL_INTERSTITIAL_ENABLED_KEY);
    }

    public int getVastDuration() {
        return jsonObject.optInt(APS_RESPONSE_VAST_DURATION_KEY);
    }

    public int getVastNoSkippable() {
        return jsonObject.optInt(APS_RESPONSE_VAST_NO_SKIPPABLE_KEY);
    }

    public int getDeferAdClick() {
        return jsonObject.optInt(APS_RESPONSE_DEFER_AD_CLICK_KEY);
    }

    public int getVastMaxLatency() {
        // Example: with no vast_max_latency key this returns 500; with "vast_max_latency": 800 it
        // returns 800.
        return jsonObject.optInt(APS_RESPONSE_VAST_MAX_LATENCY_KEY, APS_MAX_NETWORK_LATENCY);
    }

    public String getVastTrackUrlEnd() {
        return jsonObject.optString(APS_RESPONSE_TRACK_END_KEY);
    }

    @Override
    public JSONObject getTrackUrls() throws ParseException {
        final Iterator<String> iterator = jsonObject.keys();
        final JSONObject container = new JSONObject();

        while (iterator.hasNext()) {
            final String key = iterator.next();
            // Example: "vast_track_url_videoStateTrack_25" is copied, while "vast_track_url_end"
            // and "voxel_track_url" are skipped.
            if (key.startsWith(TRACK_KEY_PATTERN)) {
                try {
                    container.put(key, jsonObject.get(key));
                } catch (JSONException e) {
                    // A JSONException from get or put is rethrown as the package's checked
                    // ParseException, so callers handle a single exception type.
                    throw new ParseException(e);
                }
            }
        }
        return container;
    }
}
