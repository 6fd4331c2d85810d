// Stand-in for the AppsFlyer attribution SDK (4.x): tracking calls are logged under the tag
// "AppsFlyer"; an app open whose intent carries a deep link has the link's parameters handed to
// the attribution callback (AppsFlyerLib$3), as the SDK does once it has resolved the link.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer-data";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** The app's listener for attribution results; none unless the app registers one. */
    static AppsFlyerConversionListener conversionListener;

    private String devKey;
    private Application trackedApplication;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCollectIMEI(boolean collect) {
        // These two calls are only logged, while the SDK uses them to choose which device
        // identifiers it reports.
        Log.i(TAG, "setCollectIMEI(" + collect + ")");
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "setAndroidIdData(" + androidId + ")");
    }

    public void startTracking(Application application, String key) {
        devKey = key;
        // No launch is reported to AppsFlyer here, unlike the SDK's startTracking; only later
        // deep-link opens lead to anything.
        Log.i(TAG, "startTracking(" + key + ")");
        if (trackedApplication != application) {
            trackedApplication = application;
            application.registerActivityLifecycleCallbacks(new AppOpenWatcher());
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent(" + eventName + ", " + eventValues + ")");
    }

    static void saveValue(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Hands the merged attribution data to the app's listener. */
    static void access$4700(Map<String, String> attributionData) {
        if (conversionListener != null) {
            conversionListener.onAppOpenAttribution(attributionData);
        }
    }

    /**
     * On each app open whose intent carries a link not yet seen, resolves the link to its query
     * parameters; a link with none cannot be attributed.
     */
    private class AppOpenWatcher implements Application.ActivityLifecycleCallbacks {
        private Uri lastLink;

        @Override
        public void onActivityResumed(Activity activity) {
            Uri link = activity.getIntent() == null ? null : activity.getIntent().getData();
            if (link == null || link.equals(lastLink)) {
                return;
            }
            lastLink = link;
            Log.i(TAG, "app opened with deep link " + link + " (dev key " + devKey + ")");
            ConversionDataListener callback = new AppsFlyerLib$3(AppsFlyerLib.this,
                    new HashMap<String, String>(), new WeakReference<Context>(activity.getApplicationContext()));
            if (link.isOpaque() || link.getQueryParameterNames().isEmpty()) {
                callback.onFailure("no attribution parameters in " + link);
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            for (String name : link.getQueryParameterNames()) {
                params.put(name, link.getQueryParameter(name));
            }
            params.put("link", link.toString());
            callback.onSuccess(params);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
