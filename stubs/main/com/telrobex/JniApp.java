// Stand-in for the native game core that the shell hosts (libgame, reached through JNI). It keeps
// no game: its keys come from the settings (system properties "ember.*"; unset means that feature
// is off) and each call the shell makes into it is logged as one line under the tag "JniApp".
package com.telrobex;

import android.util.Log;

import com.telrobex.app.GameActivity;

/**
 * Has no game behind it, and each key is read from the system property named "ember." plus the
 * key. An unset plain key gives an empty string, while an unset Chartboost or TordeTec key gives
 * null. The flags are true only for the text "true", in any letter case. TACO_SHIP is read once,
 * when the class loads, so a later property change leaves tacoShip() unchanged. onDrawFrame is the
 * only call that logs nothing.
 */
public class JniApp {
    public static final String TAG = "JniApp";

    /** The ship-build flag; false turns on debug logging. Setting: ember.ship. */
    public static boolean TACO_SHIP = Boolean.getBoolean("ember.ship");

    private static void told(String call) {
        Log.i(TAG, call);
    }

    private static String key(String name) {
        return System.getProperty("ember." + name, "");
    }

    private static String optionalKey(String name) {
        return System.getProperty("ember." + name);
    }

    // Logging

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    // Lifecycle

    public static void initActivity(GameActivity activity) {
        told("initActivity(" + activity.getClass().getName() + ")");
    }

    public static void restoreGlContext() {
        told("restoreGlContext()");
    }

    public static void onAppResume() {
        told("onAppResume()");
    }

    public static void onAppSleep() {
        told("onAppSleep()");
    }

    public static void onBackButtonPressed() {
        told("onBackButtonPressed()");
    }

    // The game view

    public static void onSurfaceCreated() {
        told("onSurfaceCreated()");
    }

    public static void onSurfaceChanged(int width, int height) {
        told("onSurfaceChanged(" + width + ", " + height + ")");
    }

    public static void onDrawFrame() {
    }

    public static void onKeyboardText(String text) {
        told("onKeyboardText(" + text + ")");
    }

    // Keys

    public static String flurryKey() {
        return key("flurry_key");
    }

    public static String appsFlyerDevKey() {
        return key("appsflyer_dev_key");
    }

    public static String tapjoyAppIdGooglePlay() {
        return key("tapjoy_app_id_google_play");
    }

    public static String tapjoySecretGooglePlay() {
        return key("tapjoy_secret_google_play");
    }

    public static String chartBoostAppIdAmazon() {
        return optionalKey("chartboost_app_id_amazon");
    }

    public static String chartBoostAppSigAmazon() {
        return optionalKey("chartboost_app_sig_amazon");
    }

    public static String chartBoostAppIdGooglePlay() {
        return optionalKey("chartboost_app_id_google_play");
    }

    public static String chartBoostAppSigGooglePlay() {
        return optionalKey("chartboost_app_sig_google_play");
    }

    public static String tordeTecZoneId() {
        return optionalKey("tordetec_zone_id");
    }

    public static String tordeTecZoneIdRewarded() {
        return optionalKey("tordetec_zone_id_rewarded");
    }

    public static boolean shouldUseTordeTecAmazon() {
        return Boolean.getBoolean("ember.use_tordetec_amazon");
    }

    public static boolean shouldUseTordeTecGooglePlay() {
        return Boolean.getBoolean("ember.use_tordetec_google_play");
    }

    public static boolean tacoShip() {
        return TACO_SHIP;
    }

    // In-app purchases

    public static void enableInAppPurchases(boolean enabled) {
        told("enableInAppPurchases(" + enabled + ")");
    }

    public static void reportPurchaseResult(String sku, int result) {
        told("reportPurchaseResult(" + sku + ", " + result + ")");
    }

    public static void googlePlayInAppPurchaseComplete(String signedJson, String signature) {
        told("googlePlayInAppPurchaseComplete(" + signedJson + ", " + signature + ")");
    }

    public static void amazonInAppPurchaseComplete(String sku, String receiptId, String userId) {
        told("amazonInAppPurchaseComplete(" + sku + ", " + receiptId + ", " + userId + ")");
    }

    // Ads

    public static void onFlurryAdReady(String adType) {
        told("onFlurryAdReady(" + adType + ")");
    }

    public static void onFlurryAdNotAvailable(String adType) {
        told("onFlurryAdNotAvailable(" + adType + ")");
    }

    public static void onFlurryAdComplete(String adType, boolean completed) {
        told("onFlurryAdComplete(" + adType + ", " + completed + ")");
    }

    public static void onTordeTecAdCached(String zoneId, boolean didImpressionStart) {
        told("onTordeTecAdCached(" + zoneId + ", " + didImpressionStart + ")");
    }

    public static void onTordeTecAdComplete(String zoneId, boolean wasImpressionSuccessful) {
        told("onTordeTecAdComplete(" + zoneId + ", " + wasImpressionSuccessful + ")");
    }

    // Facebook

    public static void fireFacebookPermissionsGranted() {
        told("fireFacebookPermissionsGranted()");
    }

    public static void fireFacebookFriendsInvited(boolean ok, String requestId, String recipients) {
        told("fireFacebookFriendsInvited(" + ok + ", " + requestId + ", " + recipients + ")");
    }

    public static void fireSuccessfulFacebookLogin(String accessToken) {
        told("fireSuccessfulFacebookLogin(" + accessToken + ")");
    }
}
