// Stand-in for the Chartboost SDK (5.x): calls are logged under the tag "Chartboost", and an
// interstitial answers through the delegate that the app set; there is no ad network behind it.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static ChartboostDelegate delegate;
    private static String showingLocation;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId(" + appId + ", " + appSignature + ")");
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        Log.i(TAG, "setLoggingLevel(" + level + ")");
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    /**
     * Caches and shows an interstitial at the location, each step asked of the delegate.
     */
    public static void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial(" + location + ")");
        if (delegate == null || !delegate.shouldRequestInterstitial(location)) {
            return;
        }
        // Caching always succeeds at once here, while the SDK fetches from its network
        // asynchronously and can report didFailToLoadInterstitial instead.
        delegate.didCacheInterstitial(location);
        if (delegate.shouldDisplayInterstitial(location)) {
            showingLocation = location;
            delegate.didDisplayInterstitial(location);
        }
    }

    /**
     * @return true when an interstitial was showing: Back closes it and is consumed
     */
    public static boolean onBackPressed() {
        if (showingLocation == null) {
            return false;
        }
        String location = showingLocation;
        showingLocation = null;
        Log.i(TAG, "interstitial closed with Back at " + location);
        if (delegate != null) {
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        }
        return true;
    }
}
