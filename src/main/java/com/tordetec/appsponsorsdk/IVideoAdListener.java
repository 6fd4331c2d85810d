/*
 * Callback pair for the start and the end of a video ad's playback.
 */
package com.tordetec.appsponsorsdk;

/**
 * Hears a video ad start and finish playing.
 */
public interface IVideoAdListener {
    void onAdStartPlay();

    void onVideoAdsFinishPlaying();
}
