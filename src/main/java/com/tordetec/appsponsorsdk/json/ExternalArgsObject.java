/*
 * Typed read access to a bid response's external arguments. The flags come back as ints, and only
 * the tracking URL map can fail, with ParseException.
 */
package com.tordetec.appsponsorsdk.json;

import org.json.JSONObject;

/**
 * The external arguments of a bid response: video, tracking and streamed-campaign options.
 */
public interface ExternalArgsObject {
    String getVoxelStartTrackUrl();

    String getVoxelTrackUrl();

    int getVoxelCampaignId();

    String getVastMediaFile();

    int getVoxelInterstitialEnabled();

    int getVastDuration();

    int getVastNoSkippable();

    int getDeferAdClick();

    int getVastMaxLatency();

    String getVastTrackUrlEnd();

    JSONObject getTrackUrls() throws ParseException;
}
