/*
 * Mutable holder for what playing and tracking one video ad needs, on top of AdActivityEntity:
 * source URL, duration, tracking URLs and playback flags. Each field is set on its own through its
 * setter, and nothing checks that any were set. Unset fields keep Java defaults: null strings,
 * zero duration and false flags.
 */
package com.tordetec.appsponsorsdk.model;

/**
 * What VideoAdActivity is started with: the video, its length in seconds and its tracking URLs.
 */
public class VideoAdActivityEntity extends AdActivityEntity {
    private String trackEndUrl;
    private String videoSrcUrl;
    /**
     * Length in seconds, and zero when never set.
     */
    private int videoDuration;
    /**
     * False both when set false and when never set, since false is the default.
     */
    private boolean videoLatencyCheckOkay;
    private boolean notSkippable;
    private boolean deferClick;
    /**
     * Kept as text rather than a JSONObject, so a reader must parse it again and cope with
     * malformed content.
     */
    private String trackUrlString;
    private boolean cacheRequired;

    public String getTrackEndUrl() {
        return trackEndUrl;
    }

    public void setTrackEndUrl(String trackEndUrl) {
        this.trackEndUrl = trackEndUrl;
    }

    public String getVideoSrcUrl() {
        return videoSrcUrl;
    }

    public void setVideoSrcUrl(String videoSrcUrl) {
        this.videoSrcUrl = videoSrcUrl;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public boolean isVideoLatencyCheckOkay() {
        return videoLatencyCheckOkay;
    }

    public void setVideoLatencyCheckOkay(boolean videoLatencyCheckOkay) {
        this.videoLatencyCheckOkay = videoLatencyCheckOkay;
    }

    public boolean isNotSkippable() {
        return notSkippable;
    }

    public void setNotSkippable(boolean notSkippable) {
        this.notSkippable = notSkippable;
    }

    public boolean isDeferClick() {
        return deferClick;
    }

    public void setDeferClick(boolean deferClick) {
        this.deferClick = deferClick;
    }

    /** @return the progress tracking URLs as a JSON object string */
    public String getTrackUrlString() {
        return trackUrlString;
    }

    public void setTrackUrlString(String trackUrlString) {
        this.trackUrlString = trackUrlString;
    }

    public boolean isCacheRequired() {
        return cacheRequired;
    }

    public void setCacheRequired(boolean cacheRequired) {
        this.cacheRequired = cacheRequired;
    }
}
