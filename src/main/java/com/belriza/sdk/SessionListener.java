/*
 * The callback contract for whoever runs a session: it hears when the video starts, when the
 * session starts with its app and campaign, a failure with a code and message, and the finish with
 * its length.
 */
package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Hears a streaming session's steps from PlayerEngine, on the main thread.
 */
public interface SessionListener {
    void onVideoStarted();

    void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);

    /** @param code a PlayerEngine error code ordinal, or a code of the native player */
    void onSessionFailed(int code, String message);

    void onSessionFinished(long durationMillis);
}
