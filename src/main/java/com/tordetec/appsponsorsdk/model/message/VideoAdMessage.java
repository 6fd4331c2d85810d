/*
 * Carries one video-ad event through MessageCenter: a string key naming what happened, usually one
 * of the constants below, plus an optional payload object. A receiver can tell events apart by
 * comparing getMessage() with these constants, and reads getObject() for any extra data the event
 * carries.
 */
package com.tordetec.appsponsorsdk.model.message;

import com.tordetec.appsponsorsdk.messaging.MessageCenter;

public class VideoAdMessage implements MessageCenter.IMessage{

    public static final String MESSAGE_AD_WILL_DISAPPEAR = "video_ad_disappear";
    public static final String MESSAGE_VIDEO_READY = "video_file_ready";

    public static final String MESSAGE_AD_CLICKED = "video_ad_clicked";
    public static final String MESSAGE_CLOSE_CLICKED = "video_close_clicked";

    public static final String MESSAGE_START_TO_PLAY = "video_start_to_play";
    public static final String MESSAGE_VIDEO_PROGRESS = "video_progress";
    public static final String MESSAGE_FINISH_PLAYING = "video_finish_playing";
    public static final String MESSAGE_FINISH_PLAYING_REWARD = "video_finish_playing_reward";

    public static final String MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC = "back_to_static";

    private String mMessage;
    private Object mObject;


    public VideoAdMessage(String message, Object object) {
        mMessage = message;
        mObject = object;
    }

    /**
     * Leaves the payload unset, so getObject() returns null for messages built this way.
     */
    public VideoAdMessage(String message) {
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public Object getObject() {
        return mObject;
    }
}
