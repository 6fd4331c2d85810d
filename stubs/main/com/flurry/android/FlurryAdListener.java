// Stand-in for the Flurry analytics and ads SDK: sessions and events are logged under the tag
// "Flurry"; an ad space fills while a session runs with ads initialized, and its ad shows and closes
// at once, each step told to the listener that the app set.
package com.flurry.android;

public interface FlurryAdListener {
    boolean shouldDisplayAd(String adSpace, FlurryAdType adType);

    void spaceDidReceiveAd(String adSpace);

    void spaceDidFailToReceiveAd(String adSpace);

    void onRenderFailed(String adSpace);

    void onRendered(String adSpace);

    void onAdClosed(String adSpace);

    void onApplicationExit(String adSpace);

    void onAdClicked(String adSpace);

    void onAdOpened(String adSpace);

    void onVideoCompleted(String adSpace);
}
