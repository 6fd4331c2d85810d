/*
 * Runs a static, process-wide ad SDK. The static initializer loads the native library only on a
 * supported device. initialize must be called first: it builds the shared API client, asset
 * manager, ad manager, connection monitor and main-thread handler, and stores them in static
 * fields. Every later entry point is gated on checkInitialization and serverEnabled. To show an
 * interstitial, the SDK checks that the campaign can run, fetches the campaign if it is not
 * cached, and posts the display to the main thread as either a static preroll or a session dialog.
 * reportEvent sends analytics from a background AsyncTask.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Voxel SDK interface class
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class VoxelSDK {
    private static final String TAG = VoxelSDK.class.getSimpleName();

    public static final String VERSION = "2.1.0";

    public static final String ACTION_CONNECTIVITY_CHANGED = "com.belriza.action.CONNECTIVITY_CHANGED";

    /**
     * The device passes the support check if this ABI is either its primary or its secondary ABI.
     */
    private static final String REQUIRED_ABI = "armeabi-v7a";

    /**
     * The fields from here to isInitialized are filled by initialize and cleared by reset, so
     * after reset they are null until initialize runs again.
     */
    protected static ApiClient apiClient;
    protected static ConnectionMonitor connectionMonitor;
    protected static AdManager adManager;
    protected static AssetManager assetManager;
    protected static Context appContext;
    protected static boolean isInitialized;

    protected static boolean fetchAds;

    protected static boolean blurEnabled = true;
    /**
     * Starts true and is set false only when initialize finds an unsupported device. Nothing shown
     * sets it back, so that device stays disabled for the life of the process.
     */
    protected static boolean serverEnabled = true;

    /**
     * Set only by the static initializer, after loadLibrary returns normally.
     */
    private static boolean hasNativeLib;

    /**
     * Determines if the library can work on this device.
     *
     * @return true if the device supports Voxel, false otherwise
     */
    public static boolean isDeviceSupported() {
        // Both conditions must hold: a matching ABI and API 12 or later. For example, a device
        // reporting another CPU_ABI but armeabi-v7a as CPU_ABI2 still passes the ABI test.
        return (REQUIRED_ABI.equals(Build.CPU_ABI) || REQUIRED_ABI.equals(Build.CPU_ABI2)) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Created in initialize but left alone by reset, so it survives a reset.
     */
    private static Handler mainHandler;

    static {
        // A failed load throws UnsatisfiedLinkError, which is swallowed here. hasNativeLib then
        // stays false, and initialize later logs the integration banner and returns without
        // initializing.
        try {
            if (isDeviceSupported()) {
                System.loadLibrary("vxlnative");
                hasNativeLib = true;
            } else {
                Log.w(TAG, "Cannot load Voxel, cpu is not " + REQUIRED_ABI);
            }
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Initializes the SDK with your publisher token and secret key. This must be called before
     * any SDK functions are used.
     *
     * @param context context that will be used for the SDK functions
     * @param token token provided by Voxel
     * @param secretKey secret key provided by Voxel
     */
    public static synchronized void initialize(Context context, String token, String secretKey) {
        // A second call does nothing, so a different token or secret key passed later is ignored
        // until reset runs.
        if (isInitialized) {
            return;
        }

        // On an unsupported device isInitialized stays false, so every gated call below logs and
        // returns false or null.
        if (!isDeviceSupported()) {
            Log.w(TAG, "Device does not support Voxel. Requires API 12 on ARMv7a");
            serverEnabled = false;
            return;
        }

        // Neither flag changes here, so every later checkInitialization call logs the
        // not-initialized banner.
        if (!hasNativeLib) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
            Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");
            Log.e(TAG, "----------------------------------------------------");
            return;
        }

        Log.i(TAG, String.format("Initializing Voxel version %s, device %s", VERSION, Build.MODEL));
        isInitialized = true;

        // The application context is kept rather than the argument, because it lives in a static
        // field for the whole process.
        appContext = context.getApplicationContext();

        // Initialize api client object
        if (apiClient == null) {
            apiClient = new ApiClient();
        }

        apiClient.setToken(token);
        apiClient.setSecretKey(secretKey);
        apiClient.setDeviceInfo(DeviceInfo.getCurrentDevice(appContext));
        apiClient.setBundleId(appContext.getPackageName());

        // Initialize the asset manager
        File assetPath = new File(appContext.getCacheDir(), "vxl_assets");
        // An asset failure is only logged and initialization continues. If the constructor threw,
        // assetManager stays null.
        try {
            if (assetManager == null) {
                assetManager = new AssetManager(assetPath);
            }
            assetManager.fetchStaticAssets();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not initialize assets");
        }

        // Unlike the other managers, this one is always replaced by a new instance.
        adManager = new AdManager();

        mainHandler = new Handler(Looper.getMainLooper());

        if (connectionMonitor == null) {
            connectionMonitor = new ConnectionMonitor();
        }
        connectionMonitor.startMonitoring(appContext);
    }

    /**
     * Logs the banner on every failing call, not only the first.
     */
    public static synchronized boolean checkInitialization() {
        if (!isInitialized) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
            Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
            Log.e(TAG, "----------------------------------------------------");
            return false;
        }

        return true;
    }

    /**
     * Leaves mainHandler, serverEnabled and blurEnabled untouched. Only the initialized state and
     * the managers are cleared, so initialize can run again.
     */
    protected static void reset() {
        isInitialized = false;
        apiClient = null;
        connectionMonitor = null;
        assetManager = null;
        adManager = null;
        appContext = null;
    }

    protected static void refresh() {
        if (checkInitialization() && serverEnabled) {
            adManager.fetch();
            connectionMonitor.checkConnectivity();
        }
    }

    /**
     * When the monitor reports no connection, this starts an ad fetch and a connectivity recheck
     * as a side effect, then returns false. A later call may succeed.
     */
    public static boolean isConnectable() {
        if (checkInitialization() && serverEnabled) {
            if (connectionMonitor.isConnectable()) {
                return true;
            } else {
                refresh();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Notifies that the activity has stopped. Call this when you have an activity where you
     * display Voxel ads.
     *
     * @param activity activity being stopped
     */
    public static void onStop(Activity activity) {
        VoxelAppDialogImpl.onActivityStop(activity);
    }

    /**
     * Notifies that the activity has started.
     *
     * @param activity activity being started
     */
    public static void onStart(Activity activity) {
        VoxelAppDialogImpl.onActivityStart(activity);
    }

    public static void prepareCampaign(long campaignId) {
        prepareCampaign(campaignId, null);
    }

    /**
     * Checks connectivity before the fetch. fetchListener may be null, as the one-argument
     * overload passes.
     */
    public static void prepareCampaign(long campaignId, AdFetchListener fetchListener) {
        if (checkInitialization() && serverEnabled) {
            connectionMonitor.checkConnectivity();
            adManager.fetch(campaignId, fetchListener);
        }
    }

    /**
     * A failed connectivity test triggers a recheck and returns false at once; the result does not
     * wait for that check.
     */
    public static boolean canRunCampaign(long campaignId) {
        if (checkInitialization() && serverEnabled) {
            if (!connectionMonitor.isConnectable()) {
                connectionMonitor.checkConnectivity();
                return false;
            }
            return !adManager.isDisabled(campaignId);
        } else {
            return false;
        }
    }

    /**
     * Returns true either once display is posted or once a fetch is started. In the fetch case,
     * failure arrives later only through adListener.onDisplayFailed(null).
     */
    public static boolean displayInterstitial(Activity activity, long campaignId,
                                              VoxelAppDialog.AdListener adListener) {
        if (!canRunCampaign(campaignId)) {
            return false;
        }

        CampaignInfo campaign = adManager.getCampaignById(campaignId);

        if (campaign != null) {
            // We have the campaign, so attempt to display it.
            return displayInterstitial(activity, campaign, adListener);
        }

        // We do not have the campaign, so fetch it first, then display it.
        adManager.fetch(campaignId, new AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaign) {
                boolean displayed = false;
                try {
                    // The activity may have finished while the fetch ran. The finally block
                    // reports failure even if displayInterstitial throws.
                    displayed = !activity.isFinishing() &&
                            displayInterstitial(activity, campaign, adListener);
                } finally {
                    if (!displayed && adListener != null) {
                        Log.w(TAG, "Could not display Voxel ad, possibly network conditions have changed");
                        adListener.onDisplayFailed(null);
                    }
                }
            }

            @Override
            public void onFetchFailed(long campaignId) {
                Log.w(TAG, "Could not fetch campaign " + campaignId);
                if (adListener != null) {
                    adListener.onDisplayFailed(null);
                }
            }
        });

        return true;
    }

    /**
     * Returns true once display is posted to the main thread, before anything is shown. A static
     * preroll whose files are missing is reported through onDisplayFailed.
     */
    protected static boolean displayInterstitial(final Activity activity, final CampaignInfo campaign,
                                                 final VoxelAppDialog.AdListener adListener) {
        // Besides the usual gates, a dialog that is already showing blocks this one, so only one
        // can be up at a time.
        if (!checkInitialization() || !serverEnabled) {
            return false;
        }

        if (campaign == null) {
            Log.w(TAG, "No campaign provided");
            return false;
        }

        if (VoxelAppDialogImpl.isDialogShowing()) {
            Log.w(TAG, "Voxel dialog is already showing, skipping");
            return false;
        }

        // Views must be built on the UI thread, and this method can be reached from a fetch
        // callback, so the work is posted to the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    VoxelAppDialog adDialog;

                    // A static preroll is built from local files. Any other preroll type goes
                    // through a session dialog.
                    if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                        VoxelStaticPreroll preroll;
                        try {
                            preroll = new VoxelStaticPreroll(activity, campaign);
                        } catch (FileNotFoundException e) {
                            if (adListener != null) {
                                adListener.onDisplayFailed(campaign);
                            }
                            return;
                        }
                        preroll.setAdListener(adListener);
                        preroll.show();
                    } else {
                        // Can return null if another dialog appeared or connectivity was lost
                        // after the checks above, so the listener is told.
                        adDialog = createSessionDialog(activity, campaign.getCampaignId());
                        if (adDialog == null) {
                            if (adListener != null) {
                                adListener.onDisplayFailed(campaign);
                            }
                            return;
                        }

                        adDialog.setAdListener(adListener);

                        ((VoxelAppDialogImpl) adDialog).showInterstitial(campaign);
                    }

                    // Records the display only when a preroll or dialog was shown. It is skipped
                    // on the early returns and on BadTokenException.
                    adManager.displayedAd(campaign);
                } catch (WindowManager.BadTokenException badToken) {
                    // Thrown when the activity's window is gone. It is only logged, and adListener
                    // is not notified.
                    Log.e(TAG, "Could not display interstitial after parent activity is not active", badToken);
                }
            }
        });

        return true;
    }

    protected static VoxelAppDialog createSessionDialog(Activity activity, long campaignId) {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(campaignId);

        return createSessionDialog(activity, config);
    }

    /**
     * Returns null rather than throwing when the SDK is off, a dialog is showing, or there is no
     * connection. Callers must check for null.
     */
    protected static VoxelAppDialog createSessionDialog(Activity activity, VoxelAppConfig config) {
        if (!checkInitialization() || !serverEnabled) {
            return null;
        }

        if (VoxelAppDialogImpl.isDialogShowing()) {
            return null;
        }

        if (!connectionMonitor.isConnectable()) {
            return null;
        }

        VoxelAppDialogImpl dialog = new VoxelAppDialogImpl(activity);
        dialog.setAppConfig(config);

        return dialog;
    }

    /**
     * Gets the client that can be used to access Voxel API.
     *
     * @return client object or null if SDK is not initialized
     * @see com.belriza.api.ApiClient
     */
    protected static ApiClient getApiClient() {
        if (!checkInitialization()) {
            return null;
        }

        return apiClient;
    }

    protected static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    /**
     * Gets the asset manager.
     *
     * @return asset manager
     */
    public static AssetManager getAssetManager() {
        return assetManager;
    }

    protected static AdManager getAdManager() {
        return adManager;
    }

    protected static Context getAppContext() {
        return appContext;
    }


    /**
     * Builds a fresh map, so the caller's map is never changed. event, campaign_id and form_factor
     * are put last and overwrite caller keys of the same name. For example, properties
     * {"event":"a"} with event "b" sends "b".
     */
    protected static void reportEvent(String event, CampaignInfo campaign, Map<String, Object> properties) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (properties != null) {
            params.putAll(properties);
        }

        params.put("event", event);

        if (campaign != null) {
            params.put("campaign_id", campaign.getCampaignId());
        }

        params.put("form_factor", Config.getFormFactor());

        // The network call runs off the calling thread, and the result is discarded.
        new ReportEventTask().execute(params);
    }

    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, Object>... params) {
            // Guards against an empty varargs call. Only the first map is sent.
            if (params.length == 0) {
                return null;
            }

            Map<String, Object> reportParams = params[0];
            getApiClient().reportEvent(reportParams);
            return null;
        }
    }

    /**
     * Exactly one method is called per fetch: onAdFetched with the campaign, or onFetchFailed with
     * the requested id.
     */
    public interface AdFetchListener {
        void onAdFetched(CampaignInfo campaign);

        void onFetchFailed(long campaignId);
    }

}
