// Stand-in for the Flurry analytics and ads SDK: sessions and events are logged under the tag
// "Flurry"; an ad space fills while a session runs with ads initialized, and its ad shows and closes
// at once, each step told to the listener that the app set.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Only logs sessions and events, unlike the Flurry SDK, which sends them to its servers.
 */
public final class FlurryAgent {
    static final String TAG = "Flurry";
    static String sessionKey;

    public static void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
        Log.i(TAG, "onStartSession(" + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession(" + sessionKey + ")");
        sessionKey = null;
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "logEvent(" + eventName + ")");
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "logEvent(" + eventName + ", " + parameters + ")");
    }
}
