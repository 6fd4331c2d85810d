/*
 * Maps video ad message strings to calls on three listeners: the VideoAdMessageListener given to
 * the constructor, and an optional IVideoAdListener and PopupAdListener that are set later. The
 * optional listeners are called only when set. Progress, disappear, back_to_static and finish
 * messages also reach the constructor's listener, which is called without a null check.
 * Unrecognised strings are ignored.
 */
package com.tordetec.appsponsorsdk.messaging;

import android.util.Log;

import com.tordetec.appsponsorsdk.IVideoAdListener;
import com.tordetec.appsponsorsdk.PopupAdListener;

/**
 * This class dispatches video ad messages received through the
 * {@link MessageCenter} instance to the registered listeners
 */
public class VideoAdMessageDispatcher implements MessageCenter.IMessageReciver {

	private static final String TAG = "TORDETEC." + VideoAdMessageDispatcher.class.getSimpleName();
	private final VideoAdMessageListener videoAdMessageListener;
	private PopupAdListener popupAdListener;

	private IVideoAdListener videoAdListener;

	public VideoAdMessageDispatcher(VideoAdMessageListener listener) {
		this.videoAdMessageListener = listener;
	}

	public void setPopupAdMessageListener(PopupAdListener messageListener) {
		this.popupAdListener = messageListener;
	}

	/**
	 * Optional; until it is set, start notifications reach nobody and finish notifications reach
	 * only the constructor's listener.
	 */
	public void setVideoAdMessageListener(IVideoAdListener videoAdListener) {
		this.videoAdListener = videoAdListener;
	}

	@Override
	public void onMessage(MessageCenter.IMessage message) {
		final String msg = message.getMessage();
		if (msg.equals("video_start_to_play")) {
			Log.d(TAG, "video ad start to play");
			if (videoAdListener != null) {
				videoAdListener.onAdStartPlay();
			}
		} else if (msg.equals("video_finish_playing")) {
			Log.d(TAG, "video ad finish playing");
			// The constructor's listener is notified before the optional IVideoAdListener.
			videoAdMessageListener.onFinishPlaying();
			if (videoAdListener != null) {
				videoAdListener.onVideoAdsFinishPlaying();
			}
		} else if (msg.equals("video_finish_playing_reward")){
			Log.d(TAG, "video ad play progress at ");
			if (popupAdListener != null) {
				this.popupAdListener.onRewardedAdFinished();
			}
		} else if (msg.equals("video_progress")) {
			// The payload is logged with toString, so a video_progress message needs a non-null
			// getObject().
			Log.d(TAG, "video ad play progress at " + message.getObject().toString());
			this.videoAdMessageListener.onVideoProgress(message);
		} else if (msg.equals("video_ad_clicked")) {
			if (popupAdListener != null) {
				this.popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClicked);
			}
		} else if (msg.equals("video_close_clicked")) {
			if (popupAdListener != null) {
				this.popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClosed);
			}
		} else if (msg.equals("video_ad_disappear")) {
			this.videoAdMessageListener.onAdWillDisappear();
		} else if (msg.equals("back_to_static")) {
			// The whole message is passed on, so the listener can read its payload through
			// getObject.
			this.videoAdMessageListener.onLongVideoLatencyBackToStatic(message);
		}
	}

	public interface VideoAdMessageListener {
		void onVideoProgress(MessageCenter.IMessage message);

		void onAdWillDisappear();

		void onLongVideoLatencyBackToStatic(MessageCenter.IMessage message);

		void onFinishPlaying();
	}
}
