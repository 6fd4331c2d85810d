package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelAppConfig;

/**
 * Voxel session dialog.
 */
public interface VoxelAppDialog {
    /**
     * These values are passed to onPostrollDisplayed and onSessionFinished.
     */
    enum FinishReason {
        TIMER_FINISHED,
        INSTALL_REQUESTED,
        SECOND_CHANCE,
        USER_CLOSED,
        FAILED,
        OTHER
    }

    void setAppConfig(VoxelAppConfig config);
    void setAdListener(AdListener listener);

    void show();

    /**
     * Callbacks may receive a null campaign. VoxelSDK calls onDisplayFailed(null) when a campaign
     * could not be fetched or shown before it was known.
     */
    interface AdListener {
        void onSessionStarted(CampaignBasicInfo campaign);

        /**
         * Called when an install is requested.
         *
         * @param campaign the campaign for which install is requested
         * @return true if the install is managed externally, false otherwise
         */
        boolean onInstallRequested(CampaignBasicInfo campaign);

        /**
         * Called when the postroll is displayed.
         *
         * @param campaign the campaign that displayed the postroll
         * @param reason the reason for which the postroll was displayed
         * @param elapsedMillis the number of milliseconds of the session that was displayed
         */
        void onPostrollDisplayed(CampaignBasicInfo campaign, FinishReason reason, long elapsedMillis);

        /**
         * Both values are in milliseconds: the time shown so far and the time left on the session
         * timer.
         */
        void onTimerElapsed(CampaignBasicInfo campaign, long elapsedMillis, long remainingMillis);
        void onSessionFinished(CampaignBasicInfo campaign, FinishReason reason, long displayTimeMillis);

        /**
         * Called when a Voxel session has been closed.
         *
         * @param campaign the campaign that was closed
         */
        void onAdClosed(CampaignBasicInfo campaign);

        void onAdDisplayed(CampaignBasicInfo campaign);

        /**
         * Called when a campaign fails to display.
         * @param campaign the campaign that failed to display
         */
        void onDisplayFailed(CampaignBasicInfo campaign);
    }

    /**
     * Basic listener for displaying interstitials which provides default, empty implementation
     * for all callbacks except for {@link AdListener#onInstallRequested(CampaignBasicInfo)}.
     */
    abstract class BasicAdListener implements AdListener {
        /**
         * onInstallRequested is left abstract, so every subclass must return whether it handles
         * the install itself.
         */
        @Override
        public void onSessionStarted(CampaignBasicInfo campaign) {
        }

        @Override
        public void onPostrollDisplayed(CampaignBasicInfo campaign, FinishReason reason, long elapsedMillis) {
        }

        @Override
        public void onTimerElapsed(CampaignBasicInfo campaign, long elapsedMillis, long remainingMillis) {
        }

        @Override
        public void onSessionFinished(CampaignBasicInfo campaign, FinishReason reason, long displayTimeMillis) {
        }

        @Override
        public void onAdClosed(CampaignBasicInfo campaign) {
        }

        @Override
        public void onAdDisplayed(CampaignBasicInfo campaign) {
        }

        /**
         * With this empty default, display failures go unnoticed unless a subclass overrides it.
         */
        @Override
        public void onDisplayFailed(CampaignBasicInfo campaign) {
        }
    }
}
