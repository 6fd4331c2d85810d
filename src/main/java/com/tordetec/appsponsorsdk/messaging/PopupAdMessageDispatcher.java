/*
 * Turns popup ad message strings into callbacks. Click and close messages go to the optional
 * PopupAdListener with a disappear reason, and will_disappear goes to the listener given to the
 * constructor. Any other string is ignored.
 */
package com.tordetec.appsponsorsdk.messaging;

import com.tordetec.appsponsorsdk.PopupAdListener;

/**
 * This class dispatches popup ad messages received through the
 * {@link MessageCenter} instance to the registered listeners
 */
public class PopupAdMessageDispatcher implements MessageCenter.IMessageReciver {

	private final PopupAdMessageListener popupAdMessageListener;
	private PopupAdListener popupAdListener;

	public PopupAdMessageDispatcher(PopupAdMessageListener listener) {
		this.popupAdMessageListener = listener;
	}

	/**
	 * Optional; while it is unset, ad_clicked and close_btn_clicked have no effect.
	 */
	public void setPopupAdMessageListener(PopupAdListener messageListener) {
		this.popupAdListener = messageListener;
	}

	@Override
	public void onMessage(MessageCenter.IMessage message) {
		final String msg = message.getMessage();
		if (msg.equals("ad_clicked")) {
			if (popupAdListener != null) {
				this.popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClicked);
			}
		} else if (msg.equals("close_btn_clicked")) {
			if (popupAdListener != null) {
				this.popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClosed);
			}
		} else if (msg.equals("will_disappear")) {
			// Unlike the other branches, this call has no null check, so the constructor argument
			// must be non-null when this message arrives.
			this.popupAdMessageListener.onAdWillDisappear();
		}
	}

	public interface PopupAdMessageListener {
		void onAdWillDisappear();
	}
}
