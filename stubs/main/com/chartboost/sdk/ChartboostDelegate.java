// Stand-in for the Chartboost SDK (5.x): calls are logged under the tag "Chartboost", and an
// interstitial answers through the delegate that the app set; there is no ad network behind it.
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
    public boolean shouldRequestInterstitial(String location) {
        return true;
    }

    public boolean shouldDisplayInterstitial(String location) {
        return true;
    }

    public void didCacheInterstitial(String location) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    /**
     * This lacks the SDK's load-failure and click callbacks, such as didFailToLoadInterstitial.
     */
    public void didCloseInterstitial(String location) {
    }
}
