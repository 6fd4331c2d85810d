/*
 * Turns voxel ad message strings into calls on the VoxelAdMessageListener given to the
 * constructor. A voxel_end_reward message also tells the optional PopupAdListener that the
 * rewarded ad finished. Strings other than the three handled ones are ignored, and the
 * constructor's listener is called without a null check.
 */
package com.tordetec.appsponsorsdk.messaging;

import com.tordetec.appsponsorsdk.PopupAdListener;

/**
 * This class dispatches voxel ad messages received through the
 * {@link MessageCenter} instance to the registered listeners
 */
public class VoxelAdMessageDispatcher implements MessageCenter.IMessageReciver {

	private final VoxelAdMessageListener voxelAdMessageListener;
	private PopupAdListener popupAdListener;

	public VoxelAdMessageDispatcher(VoxelAdMessageListener listener) {
		this.voxelAdMessageListener = listener;
	}

	public void setPopupAdMessageListener(PopupAdListener messageListener) {
		this.popupAdListener = messageListener;
	}

	@Override
	public void onMessage(MessageCenter.IMessage message) {
		final String msg = message.getMessage();
		if (msg.equals("voxel_end")) {
			this.voxelAdMessageListener.onVoxelEnd();
		} else if (msg.equals("voxel_end_reward")) {
			// The constructor's listener is notified first, then the PopupAdListener, which is
			// skipped while unset.
			this.voxelAdMessageListener.onVoxelEndReward();
			if (popupAdListener != null) {
				this.popupAdListener.onRewardedAdFinished();
			}
		} else if (msg.equals("voxel_start")) {
			this.voxelAdMessageListener.onVoxelStart();
		}
	}

	public interface VoxelAdMessageListener {
		void onVoxelEnd();

		void onVoxelEndReward();

		void onVoxelStart();
	}
}
