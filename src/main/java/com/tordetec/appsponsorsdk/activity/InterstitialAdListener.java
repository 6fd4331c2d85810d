/*
 * Bridges the Voxel interstitial dialog's callbacks to two consumers: the
 * InterstitialAdStateListener given at construction, which gets display, failure, close and
 * install events, and the MessageCenter channel named by the entity's controller id, which gets
 * session start and end, reward, click and close messages. Besides the entity and listener it
 * keeps no state, and one instance serves one dialog.
 */
package com.tordetec.appsponsorsdk.activity;

import android.util.Log;

import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.model.PopupAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.PopupAdMessage;
import com.tordetec.appsponsorsdk.model.message.VoxelAdMessage;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

public class InterstitialAdListener implements VoxelAppDialog.AdListener {

  public interface InterstitialAdStateListener {

    void onInstallRequested();

    void onDisplayFailed();

    void onAdDisplayed();

    void onAdClosed();
  }

  private static final String TAG = "TORDETEC." + InterstitialAdListener.class.getSimpleName();
  private PopupAdActivityEntity activityEntity;
  private InterstitialAdStateListener listener;

  public InterstitialAdListener(PopupAdActivityEntity activityEntity, InterstitialAdStateListener listener) {
    this.activityEntity = activityEntity;
    this.listener = listener;
  }

  @Override
  public void onAdDisplayed(CampaignBasicInfo campaignBasicInfo) {
    listener.onAdDisplayed();

  }

  @Override
  public void onDisplayFailed(CampaignBasicInfo campaignBasicInfo) {
    listener.onDisplayFailed();

  }

  @Override
  public void onPostrollDisplayed(CampaignBasicInfo campaignBasicInfo, VoxelAppDialog.FinishReason uxReason, long elapsedMillis) {
    // A reward message goes out only for rewarded ads whose postroll ended because the timer ran
    // out; other finish reasons post nothing.
    if (activityEntity.isRewardedAd() && uxReason == VoxelAppDialog.FinishReason.TIMER_FINISHED) {
      sendMessage(new VoxelAdMessage("voxel_end_reward"));
    }
  }

  @Override
  public void onSessionFinished(CampaignBasicInfo campaignBasicInfo, VoxelAppDialog.FinishReason uxReason, long displayTimeMillis) {
    Log.d(TAG, "onSessionFinished");
    sendMessage(new VoxelAdMessage("voxel_end"));
  }

  @Override
  public void onSessionStarted(CampaignBasicInfo campaignBasicInfo) {
    sendMessage(new VoxelAdMessage("voxel_start"));
  }

  @Override
  public void onTimerElapsed(CampaignBasicInfo campaignBasicInfo, long elapsedTime, long remainingTime) {
    // Ignore
  }

  @Override
  public void onAdClosed(CampaignBasicInfo campaignBasicInfo) {
    // The host is told first, then the close message is posted, so both happen on every close.
    listener.onAdClosed();
    sendMessage(new PopupAdMessage("close_btn_clicked"));
  }

  @Override
  public boolean onInstallRequested(CampaignBasicInfo campaignBasicInfo) {
    // The click message is posted before the host reacts, and the method returns true in every
    // case.
    sendMessage(new PopupAdMessage("ad_clicked"));
    listener.onInstallRequested();

    return true;
  }

  private void sendMessage(MessageCenter.IMessage msg) {
    // The MessageCenter instance is fetched by controller id on each send, so messages reach
    // whichever controller the entity names.
    MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(msg);
  }

}
