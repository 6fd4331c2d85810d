/*
 * Collects device, app, network and location facts into a flat string map that becomes the body of
 * an ad bid request. create() runs every private with* step in a fixed order, ending with
 * withVerify, which hashes values that earlier steps already put in the map. After that, the
 * public with* methods add request-specific options and return the builder for chaining. build()
 * hands back the builder's own map, so later with* calls still change what the caller holds. Keys
 * added after create() are not part of the verify hash.
 */
package com.tordetec.appsponsorsdk.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.belriza.sdk.VoxelSDK;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AdRequestBuilder {

    /**
     * Sent only as "1", and only when withPrecache(true) is called; otherwise the key is absent.
     */
    private static final String APS_SUB_PARAMETER_KEY = "sub8";
    private static final String APS_BUNDLE_INFO_KEY = "bi";
    private static final String APS_DEVICE_ID_KEY = "dpid";
    private static final String APS_OS_KEY = "os";
    private static final String APS_OS_VERSION_KEY = "osv";
    private static final String APS_PRODUCT_NAME_KEY = "make";
    private static final String APS_MODEL_NAME_KEY = "model";
    private static final String APS_WIDTH_KEY = "width";
    private static final String APS_HEIGHT_KEY = "height";
    private static final String APS_TIMEZONE_KEY = "tz";
    private static final String APS_LANGUAGE_KEY = "lang";
    private static final String APS_LONGITUDE_KEY = "lon";
    private static final String APS_LATITUDE_KEY = "lat";
    private static final String APS_ZONE_ID_KEY = "zid";
    private static final String APS_SDK_VERSION_KEY = "sdkv";
    private static final String APS_NETWORK_PROVIDER_INFO_KEY = "nw";
    private static final String APS_TIME_STAMP_KEY = "ts";
    private static final String APS_UNIQUE_BID_ID_KEY = "bidid";
    private static final String APS_VAST_KEY = "vast";
    private static final String APS_VOXEL_VERSION_KEY = "voxel_version";
    private static final String APS_ZONE_TYPE_KEY = "zone_type";
    private static final String APS_NETWORK_LATENCY_KEY = "nl";
    private static final String APS_REQUEST_ORIENTATION_KEY = "orient";
    private static final String APS_REQUEST_ORIENTATION_LANDSCAPE_VALUE = "l";
    private static final String APS_REQUEST_ORIENTATION_PORTRAIT_VALUE = "p";
    private static final String APS_VOXEL_SUPPORT_KEY = "voxel";
    private static final String APS_SESSION_DEPTH_KEY = "sd";
    private static final String APS_KEYWORDS_KEY = "keywords";
    private static final String APS_BUNDLE_NAME_KEY = "bn";
    private static final String APS_BUNDLE_DISPLAY_NAME = "bdn";


    /**
     * Set to "1" only when the user has limited ad tracking; otherwise the key is left out rather
     * than sent as "0".
     */
    private static final String APS_GOOGLE_IS_LIMIT_AD_KEY = "dnt";
    /**
     * Holds the raw advertising ID, while dpid holds the same ID with a "gaid:" prefix.
     */
    private static final String APS_GOOGLE_DEVICE_ID_KEY = "dpid.ext";
    private static final String APS_INTERSTITIAL_KEY = "instl";
    private static final String APS_VERIFY_KEY = "verify";

    /**
     * Appended, URI-encoded, as the last part of the string hashed into the verify value; it is
     * never put in the map itself.
     */
    private static String APS_API_SECRET = "YOUR_API_SECRET";

    /**
     * Tried in this order by withLocationInfo; the first provider with a non-null last-known fix
     * wins.
     */
    private static final String[] LOCATION_PROVIDERS = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private static final String TAG = "TORDETEC." + AdRequestBuilder.class.getSimpleName();

    /**
     * Filled by init and the public with* methods; build() returns this same instance.
     */
    private Map<String, String> requestParameters;

    /**
     * The Activity supplies the context for system services, the package name, the app label and
     * the window used for sizing.
     */
    public static AdRequestBuilder create(String zoneId, Activity activity) {
        AdRequestBuilder builder = new AdRequestBuilder();
        builder.init(zoneId, activity);
        return builder;
    }

    /**
     * withVerify must stay last among these steps: it reads zid, bidid and ts, which
     * withBasicParameters, withUUID and withTimeStamp put in the map.
     */
    private AdRequestBuilder init(String zoneId, Activity activity) {
        this.requestParameters = new HashMap<String, String>();
        this.withBasicParameters(zoneId, activity);
        this.withSessionDepth(zoneId, activity);
        this.withGoogleAdId(activity);
        this.withBundleParameters(activity);
        this.withSize(activity);
        this.withLocationInfo(activity);
        this.withNetworkParameters(activity);
        this.withUUID();
        this.withDeviceInformation();
        this.withTimeZone();
        this.withTimeStamp();
        this.withVerify();
        return this;
    }

    public Map<String, String> build() {
        return this.requestParameters;
    }

    /**
     * Joins zone id, bid id, timestamp and secret with dots and stores the MD5 hex of the result;
     * for example zid "z1", bidid "abc" and ts "12345" give "z1.abc.12345." followed by the
     * encoded secret.
     */
    private void withVerify() {
        StringBuffer verifyBuilder = new StringBuffer();
        verifyBuilder.append(Uri.encode(requestParameters.get(APS_ZONE_ID_KEY)))
                .append(".")
                .append(Uri.encode(requestParameters.get(APS_UNIQUE_BID_ID_KEY)))
                .append(".")
                .append(String.valueOf(requestParameters.get(APS_TIME_STAMP_KEY)))
                .append(".")
                .append(Uri.encode(APS_API_SECRET));
        // encodeMD5 returns null when MD5 is unavailable, in which case verify is stored with a
        // null value.
        String verify = encodeMD5(verifyBuilder.toString());
        requestParameters.put(APS_VERIFY_KEY, verify);
    }

    private void withTimeStamp() {
        // Epoch milliseconds as a decimal string; this exact string also feeds the verify hash.
        long milSecs = System.currentTimeMillis();
        requestParameters.put(APS_TIME_STAMP_KEY, Long.toString(milSecs));
    }


    /**
     * A fresh random UUID per builder, so each request gets its own bid id.
     */
    private void withUUID() {
        requestParameters.put(APS_UNIQUE_BID_ID_KEY, UUID.randomUUID().toString());
    }

    /**
     * Any exception leaves adInfo null, and the device id then comes from the Android ID instead.
     */
    private void withGoogleAdId(Activity activity) {
        AdvertisingIdClient.Info adInfo = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            Log.e(TAG, "Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId)", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            Log.e(TAG, "Google Play services is not available entirely", e);
        } catch (IllegalStateException e) {
            // getAdvertisingIdInfo throws IllegalStateException when called on the main thread, so
            // on that thread this path always ends in the Android ID fallback.
            Log.e(TAG, "Illegal state exception occured during google ad id receiving:", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error occured during google ad id receiving: ", e);
        }

        if (adInfo != null) {
            requestParameters.put(APS_GOOGLE_DEVICE_ID_KEY, adInfo.getId());
            requestParameters.put(APS_DEVICE_ID_KEY, "gaid:" + adInfo.getId());
            if (adInfo.isLimitAdTrackingEnabled()) {
                requestParameters.put(APS_GOOGLE_IS_LIMIT_AD_KEY, "1");
            }
        } else {
            withAndroidId(activity);
        }
    }

    /**
     * If the Android ID is null, no dpid key is added at all.
     */
    private void withAndroidId(Activity activity) {
        // Use ANDROID ID if Google Play Services are not available
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            requestParameters.put(APS_DEVICE_ID_KEY, "and:" + androidId);
        }
    }

    /**
     * The zone id is URI-encoded before storing; bi is the app's package name.
     */
    private void withBasicParameters(String zoneId, Activity activity) {
        requestParameters.put(APS_ZONE_ID_KEY, Uri.encode(zoneId));
        requestParameters.put(APS_SDK_VERSION_KEY, PopupAd.getSDKVersion());
        requestParameters.put(APS_PRODUCT_NAME_KEY, Build.PRODUCT);
        requestParameters.put(APS_MODEL_NAME_KEY, Build.MODEL);
        requestParameters.put(APS_BUNDLE_INFO_KEY, activity.getPackageName());
    }

    /**
     * labelRes is 0 when the label is not a string resource, so such apps send an empty label; bn
     * and bdn always receive the same value.
     */
    private void withBundleParameters(Activity activity) {
        String appLabel = "";
        if (activity.getApplicationInfo().labelRes > 0) {
            appLabel = activity.getString(activity
                    .getApplicationInfo().labelRes);
        }
        requestParameters.put(APS_BUNDLE_NAME_KEY, appLabel);
        requestParameters.put(APS_BUNDLE_DISPLAY_NAME, appLabel);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void withSize(Activity activity) {
        // The content view measures 0 before its first layout pass, in which case the display size
        // below is used. Only peeked at: building the window here would race the main thread.
        View decor = activity.getWindow().peekDecorView();
        // Either lookup may give null, and a null view yields 0 for both sizes, which forces the
        // display fallback below.
        View root = decor != null ? decor.findViewById(android.R.id.content) : null;
        float deviceWidth = root != null ? root.getMeasuredWidth() : 0;
        float deviceHeight = root != null ? root.getMeasuredHeight() : 0;

        //if the measured dimensions are 0, fall back to the display size
        if (deviceWidth < 1 || deviceHeight < 1) {
            WindowManager wm = activity.getWindowManager();
            // Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices read the same
            // pixel counts through DisplayMetrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                //api 13 or higher
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                deviceWidth = size.x;
                deviceHeight = size.y;
                Log.d(TAG, "level 13+ got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
            } else {
                //api lower than 13
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                deviceWidth = metrics.widthPixels;
                deviceHeight = metrics.heightPixels;
                Log.d(TAG, "got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
            }
        }

        // Converts pixels to density-independent units: 1080 by 1920 pixels at density 3.0 become
        // "360.0" and "640.0".
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float convertedWidth = deviceWidth / metrics.density;
        float convertedHeight = deviceHeight / metrics.density;
        requestParameters.put(APS_WIDTH_KEY, Float.toString(convertedWidth));
        requestParameters.put(APS_HEIGHT_KEY, Float.toString(convertedHeight));
    }

    /**
     * instl is always "1" and os is always "Android"; lang is the default locale's language code,
     * such as "en".
     */
    private void withDeviceInformation() {
        requestParameters.put(APS_OS_KEY, "Android");
        requestParameters.put(APS_OS_VERSION_KEY, Build.VERSION.RELEASE);
        requestParameters.put(APS_INTERSTITIAL_KEY, "1");
        requestParameters.put(APS_LANGUAGE_KEY, Locale.getDefault().getLanguage());
    }


    /**
     * The "Z" pattern gives the current offset from UTC, such as "+0100" or "-0500", so it
     * reflects daylight saving at the moment of the call.
     */
    private void withTimeZone() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.US);
        requestParameters.put(APS_TIMEZONE_KEY, dateFormat.format(date));
    }

    /**
     * Only reads the per-zone count stored in private settings; nothing here increments it.
     */
    private void withSessionDepth(String zoneId, Activity activity) {
        int sessionDepth = SettingsManagerFactory
                .getPrivateSettingsManager(activity).getSessionDepthCount(zoneId);
        requestParameters.put(APS_SESSION_DEPTH_KEY, Integer.toString(sessionDepth));
    }


    /**
     * Asks for a location only when GPS is enabled, yet then also accepts network or passive fixes
     * if GPS has none. Any failure is logged and lat and lon are simply left out; they are always
     * set together or not at all.
     */
    private void withLocationInfo(Activity activity) {
        LocationManager locMan;
        try {
            locMan = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location location = null;
                for (int i = 0; location == null && i < LOCATION_PROVIDERS.length; i++) {
                    location = locMan.getLastKnownLocation(LOCATION_PROVIDERS[i]);
                }
                if (location != null) {
                    requestParameters.put(APS_LATITUDE_KEY, Double.toString(location.getLatitude()));
                    requestParameters.put(APS_LONGITUDE_KEY, Double.toString(location.getLongitude()));
                }
            }
        } catch (SecurityException se) {
            Log.e(TAG, "Failed to retrieve GPS location: access appears to be disabled.");
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "Failed to retrieve GPS location: device has no GPS provider.");
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error occured during location detecting: ", e);
        }

    }


    /**
     * Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected reports "2"; "1"
     * means mobile only and "0" means neither.
     */
    private void withNetworkParameters(Activity activity) {
        String networkInfo;
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            networkInfo = "2";
        } else {
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isConnected()) {
                networkInfo = "1";
            } else {
                networkInfo = "0";
            }
        }
        requestParameters.put(APS_NETWORK_PROVIDER_INFO_KEY, networkInfo);
    }

    /**
     * putAll overwrites existing keys, so caller options can replace any value set in init,
     * including verify.
     */
    public AdRequestBuilder withAdOptions(Map<String, String> adRequestOptions) {
        requestParameters.putAll(adRequestOptions);
        return this;
    }


    /**
     * Every value other than ORIENTATION_LANDSCAPE, including undefined or square orientations, is
     * sent as portrait "p".
     */
    public AdRequestBuilder withOrientationInfoParameters(int orientation) {
        String value = APS_REQUEST_ORIENTATION_PORTRAIT_VALUE;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            value = APS_REQUEST_ORIENTATION_LANDSCAPE_VALUE;
        }

        requestParameters.put(APS_REQUEST_ORIENTATION_KEY, value);
        return this;
    }

    /**
     * vast is always "1" and voxel_version is the fixed "2.1.1"; voxel is added as "1" only when
     * VoxelSDK.isConnectable() is true.
     */
    public AdRequestBuilder withAdConfigurationParameters(String zoneType) {
        requestParameters.put(APS_VAST_KEY, "1");
        requestParameters.put(APS_VOXEL_VERSION_KEY, "2.1.1");
        requestParameters.put(APS_ZONE_TYPE_KEY, zoneType);
        if (VoxelSDK.isConnectable()) {
            requestParameters.put(APS_VOXEL_SUPPORT_KEY, "1");
        }
        return this;
    }

    /**
     * false adds nothing rather than sending "0".
     */
    public AdRequestBuilder withPrecache(boolean precache) {
        if (precache) {
            requestParameters.put(APS_SUB_PARAMETER_KEY, "1");
        }
        return this;
    }

    /**
     * Stored as given with no range check, so 0 or a negative value is sent unchanged.
     */
    public AdRequestBuilder withLatency(long latency) {
        requestParameters.put(APS_NETWORK_LATENCY_KEY, String.valueOf(latency));
        return this;
    }


    /**
     * Splitting then rejoining drops trailing empty pieces: "a,b,," becomes "a,b", while "a,,b"
     * stays as is. A lone "," splits into an empty array, so no keywords key is added; spaces are
     * not trimmed.
     */
    public AdRequestBuilder withKeywords(String keywords) {
        String[] keywordsArray = null;
        if (!TextUtils.isEmpty(keywords)) {
            keywordsArray = keywords.split(",");
        }
        if (keywordsArray != null && keywordsArray.length > 0) {
            String joinedKeywords = TextUtils.join(",", keywordsArray);
            requestParameters.put(APS_KEYWORDS_KEY, joinedKeywords);
        }
        return this;
    }

    /**
     * Returns 32 lowercase hex characters for the input's bytes in the platform default charset,
     * or null when MD5 is unavailable.
     */
    private String encodeMD5(String input) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] msgDigest = digest.digest(input.getBytes());

            // Create Hex String
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < msgDigest.length; i++) {
                // Masking turns a signed byte into 0..255; OR-ing with 0x100 forces three hex
                // digits and substring(1, 3) keeps the last two, so byte 0x0A becomes "10a" and
                // then "0a".
                int cur = msgDigest[i] & 0xFF;
                String md5Str = Integer.toHexString(cur | 0x100);
                buffer.append(md5Str.substring(1, 3));
            }

            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
