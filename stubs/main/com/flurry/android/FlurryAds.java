// Stand-in for the Flurry analytics and ads SDK: sessions and events are logged under the tag
// "Flurry"; an ad space fills while a session runs with ads initialized, and its ad shows and closes
// at once, each step told to the listener that the app set.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FlurryAds {
    private static FlurryAdListener listener;
    private static boolean initialized;
    private static final Set<String> fetched = new HashSet<String>();

    public static void initializeAds(Context context) {
        initialized = FlurryAgent.sessionKey != null;
        Log.i(FlurryAgent.TAG, "initializeAds: " + (initialized ? "ads on" : "no session, ads off"));
    }

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void setUserCookies(Map<String, String> cookies) {
        Log.i(FlurryAgent.TAG, "setUserCookies(" + cookies + ")");
    }

    public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) {
        // Size and timeout play no part here, unlike in the SDK; the answer is only whether a fill
        // is still unused.
        return fetched.contains(adSpace);
    }

    public static void fetchAd(Context context, final String adSpace, ViewGroup container, FlurryAdSize size) {
        Log.i(FlurryAgent.TAG, "fetchAd(" + adSpace + ", " + size + ")");
        final boolean filled = initialized && FlurryAgent.sessionKey != null;
        if (filled) {
            fetched.add(adSpace);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                listener.spaceDidReceiveAd(adSpace);
            } else {
                listener.spaceDidFailToReceiveAd(adSpace);
            }
        });
    }

    public static void displayAd(Context context, final String adSpace, ViewGroup container) {
        Log.i(FlurryAgent.TAG, "displayAd(" + adSpace + ")");
        if (!fetched.remove(adSpace)) {
            listener.onRenderFailed(adSpace);
            return;
        }
        if (!listener.shouldDisplayAd(adSpace, FlurryAdType.WEB_TAKEOVER)) {
            return;
        }
        listener.onAdOpened(adSpace);
        listener.onRendered(adSpace);
        // The ad closes on the next main-loop turn with no user action, and onAdClicked or
        // onApplicationExit are never called here.
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdClosed(adSpace));
    }
}
