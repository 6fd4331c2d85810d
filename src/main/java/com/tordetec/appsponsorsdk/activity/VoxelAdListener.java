/*
 * Adapts the VoxelAppDialog ad callbacks to the narrower VoxelAdStateListener. Only the ad-closed
 * and install-requested callbacks are forwarded, session finish is logged, and the rest are
 * ignored. The wrapped listener is fixed at construction.
 */
package com.tordetec.appsponsorsdk.activity;

import android.util.Log;

import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

public class VoxelAdListener implements VoxelAppDialog.AdListener {

    private static final String TAG = "TORDETEC." + VoxelAdListener.class.getSimpleName();

    /**
     * Set once in the constructor and called on every close and install request.
     */
    private final VoxelAdStateListener listener;

    public VoxelAdListener(VoxelAdStateListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onAdDisplayed(CampaignBasicInfo campaign) {
    }

    @Override
    public void onDisplayFailed(CampaignBasicInfo campaign) {
        
    }

    @Override
    public void onSessionStarted(CampaignBasicInfo campaign) {
    
    }

    @Override
    public void onTimerElapsed(CampaignBasicInfo campaign, long appTimeSpent, long remainingTime) {
        
    }

    @Override
    public void onSessionFinished(CampaignBasicInfo campaign, VoxelAppDialog.FinishReason reason, long appTimeSpent) {
        Log.d(TAG, "onSessionFinished");
    }

    @Override
    public void onAdClosed(CampaignBasicInfo campaign) {
        listener.onAdClosed();
    }

    @Override
    public void onPostrollDisplayed(CampaignBasicInfo campaign, VoxelAppDialog.FinishReason reason, long appTimeSpent) {
        
    }

    @Override
    public boolean onInstallRequested(CampaignBasicInfo campaign) {
        // Notifies the listener, then returns true to the dialog on every request.
        listener.onInstallRequested();
        return true;
    }

    /**
     * Callback surface for code that only needs to know when the ad closed or an install was asked
     * for.
     */
    public interface VoxelAdStateListener {

        void onAdClosed();

        void onInstallRequested();

    }
}
