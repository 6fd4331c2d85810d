// Stand-in for the Chartboost SDK (5.x): calls are logged under the tag "Chartboost", and an
// interstitial answers through the delegate that the app set; there is no ad network behind it.
package com.chartboost.sdk.Tracking;

import android.util.Log;

public class CBAnalytics {
    private static final String TAG = "Chartboost";

    public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price,
            String currency, String productId, String purchaseData, String purchaseSignature) {
        Log.i(TAG, "trackInAppGooglePlayPurchaseEvent(" + title + ", " + description + ", " + price + ", "
                + currency + ", " + productId + ", " + purchaseData + ", " + purchaseSignature + ")");
    }

    public static void trackInAppAmazonStorePurchaseEvent(String title, String description, String price,
            String currency, String productId, String userId, String purchaseToken) {
        Log.i(TAG, "trackInAppAmazonStorePurchaseEvent(" + title + ", " + description + ", " + price + ", "
                + currency + ", " + productId + ", " + userId + ", " + purchaseToken + ")");
    }
}
