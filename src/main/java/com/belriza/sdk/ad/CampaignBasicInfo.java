/*
 * A read-only view of a campaign's id, session length, success URL and bundle id.
 */
package com.belriza.sdk.ad;

/**
 * What an ad listener learns of the campaign it is told about.
 */
public interface CampaignBasicInfo {
    long getCampaignId();

    /** Session length in seconds; 0 means the call-to-action installs at once. */
    int getDuration();

    String getSuccessURL();

    String getBundleId();
}
