// Stand-in for the Tapjoy SDK (legacy TapjoyConnect): it connects with the app's keys and logs the
// user id and each offer wall shown under the tag "Tapjoy"; there is no offer network behind it.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Only logs, unlike the Tapjoy SDK, which connects to its servers and opens an offer wall.
 */
public class TapjoyConnect {
    private static final String TAG = "Tapjoy";
    private static TapjoyConnect instance;

    private final String appId;
    private String userId;

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(appId);
        Log.i(TAG, "requestTapjoyConnect(" + appId + ")");
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String id) {
        userId = id;
        Log.i(TAG, "setUserID(" + id + ")");
    }

    public void showOffers() {
        Log.i(TAG, "showOffers() for app " + appId + ", user " + userId);
    }
}
