/*
 * Serves as the base activity for a native game. It connects the native layer in JniApp to the
 * Android lifecycle, music playback, local notifications, the soft keyboard, in-app purchasing,
 * and several ad, analytics and social SDKs. onCreate sets up purchasing first, then ads and
 * analytics, and Facebook last. Pause and resume go through the static _appPaused flag, so the
 * native sleep/resume calls and the song pause/resume each happen once, and resume is held back
 * until the keyguard is gone. The store backend is chosen once per process: Amazon when
 * isAmazonInstall is true, otherwise Google Play IAB v3. Purchase results come back through the
 * listeners at the end of the class and are reported to JniApp. Public methods that touch views
 * post their work with runOnUiThread, so they can be called from other threads.
 */
package com.telrobex.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.appsflyer.AppsFlyerLib;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.PopupAdListener;
import com.tordetec.appsponsorsdk.RewardedAd;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Tracking.CBAnalytics;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telrobex.JniApp;
import com.telrobex.audio.Song;
import com.telrobex.iap.amazon.AmazonPurchaseListener;
import com.telrobex.iap.play.BillingService;
import com.telrobex.iap.play.ResponseHandler;
import com.telrobex.iap.play_v3.Base64;
import com.telrobex.iap.play_v3.IabHelper;
import com.telrobex.iap.play_v3.IabResult;
import com.telrobex.iap.play_v3.Inventory;
import com.telrobex.iap.play_v3.Purchase;
import com.tapjoy.TapjoyConnect;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements FlurryAdListener so the activity itself receives the Flurry ad callbacks that
 * initFlurry registers. Subclasses must supply getAppTitle, which is used as the title of
 * scheduled notifications.
 */
public abstract class GameActivity extends Activity implements FlurryAdListener {
	static final int AMAZON_IAP_API_VERSION = 2;
	public static final boolean GOOGLE_IAB_V3 = true;
	
	/**
	 * initInAppPurchases returns the ordinal of this enum, so the declared order (NONE 0,
	 * GOOGLE_PLAY 1, AMAZON 2) is part of what callers see, and reordering it changes those
	 * values.
	 */
	public enum IAPType {
		NONE,
		GOOGLE_PLAY,
		AMAZON
	}
	
    /**
     * Keyed by the decimal string of the song id, so id 3 is stored under "3". The map is static,
     * so it survives activity recreation, and pauseApp and resumeApp walk every entry.
     */
    protected static HashMap<String, Song> songMap = new HashMap<String, Song>();
    /**
     * Static so that at most one keyguard receiver exists across activity instances. It is
     * registered on the application context and reset to null after it unregisters or in
     * onDestroy.
     */
    protected static BroadcastReceiver wakeupReceiver = null;
    /**
     * createView replaces viewGroup, view and editText on every onResume, so references to an
     * older view go stale after a resume.
     */
    protected LinearLayout viewGroup = null;
    protected GameEditText editText = null;
    protected GameView view = null;
    protected BillingService billingService = null;
    /**
     * Non-null only after initGooglePlayIap has run. onActivityResult checks for null before
     * forwarding results to it.
     */
    protected IabHelper iabHelper = null;
	protected String currentAmazonIapUser = "";
	/**
	 * Set by initGooglePlayIap or initAmazonIap only after their SDK calls return without
	 * throwing, so it stays NONE if setup threw.
	 */
	protected IAPType iapType = IAPType.NONE;
	/**
	 * Only ever moves from false to true. A true result is cached for the process, while a false
	 * result is recomputed on each isAmazonInstall call.
	 */
	protected static boolean _isAmazonInstall = false;
	/**
	 * Shared by pauseApp and resumeApp so that repeated lifecycle events do not pause or resume
	 * twice.
	 */
	protected static boolean _appPaused = false;
	
	/**
	 * Passed as-is to PushNotificationReceiver for both scheduling and cancelling local
	 * notifications.
	 */
	protected static Class<?> PushHandler;
	protected PopupAd tordeTecAdInterstitial = null;
	protected RewardedAd tordeTecAdRewarded = null;
	protected boolean tapjoyEnabled = false;
    /**
     * Holds parameters from flurryEventPushParam until the next flurryEvent, which sends them and
     * then drops them.
     */
    protected Map<String, String> flurryEventParams = null;
	/**
	 * Maps the native ad type names onto Flurry ad spaces. Both spaces hold the same string, so
	 * adSpaceToAdType matches FLURRYADSPACE_NORMAL first and reports "normal" for callbacks from
	 * either space.
	 */
	protected String FLURRYADTYPE_INTERSTITIAL = "interstitial";
	protected String FLURRYADTYPE_NORMAL = "normal";
	protected String FLURRYADSPACE_NORMAL = "Rewarded Offer Android";
	protected String FLURRYADSPACE_INTERSTITIAL = FLURRYADSPACE_NORMAL;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with the native layer before any of the JniApp key or flag
        // lookups in the init calls below.
        JniApp.initActivity(this);
        
    	// Runs first, and its isAmazonInstall call caches the store result that the later init
    	// calls reuse.
    	initInAppPurchases();
    	initTapjoy();
    	initFlurry();
    	initAppsFlyer();
    	// The popup-ad SDK starts only when the native configuration flag for the detected store
    	// allows it.
    	if (isAmazonInstall()) {
    		if (JniApp.shouldUseTordeTecAmazon()) {
    			initTordeTec();
    		}
    	} else {
    		if (JniApp.shouldUseTordeTecGooglePlay()) {
    			initTordeTec();
    		}
    	}
    	initChartBoost();
    	
    	// Must run in onCreate: it creates uiHelper, which onPause, onResume, onDestroy,
    	// onActivityResult and onSaveInstanceState all call without a null check.
    	initFacebook(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Chartboost.onStart(this);
        String appKey = JniApp.flurryKey();
		// A Flurry session and its ads start only when a key is configured. onStop repeats the
		// same check so that sessions stay paired.
		if ( appKey.length() > 0 ) {
        	FlurryAgent.onStartSession(this, appKey);
        	FlurryAds.initializeAds(this);
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	Chartboost.onStop(this);
    	if (JniApp.flurryKey().length() > 0) FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        JniApp.log("GameActivity.onPause()");
        // view is created in onResume by createView, so this relies on onResume having run before
        // the first pause.
        view.onPause();
        super.onPause();
        
		uiHelper.onPause();

        // pauseApp is idempotent because of _appPaused, so the native sleep call and the song
        // pauses happen once per pause cycle.
        pauseApp();

    }

    @Override
    protected void onResume() {
    	JniApp.log("GameActivity.onResume()");
        super.onResume();
        
        // Builds a new view hierarchy on every resume. createView carries text-entry state over
        // from the previous GameEditText.
        createView();
        
        if (iapType == IAPType.AMAZON) {
        	// fetch pending purchase updates unless a purchase is in flight
    		if (AmazonPurchaseListener.isRequestingAmzPurchase == false) {
    			getAmzPurchaseUpdates();
    		}
        }
        
        
        // Resumes native code at once if the device is unlocked. Otherwise it waits for the
        // user-present broadcast.
        testKeyguardResumeApp();
        
        uiHelper.onResume();
        
        // Runs after createView so that the native GL context is restored for the new GameView.
        JniApp.restoreGlContext();
    }

    @Override
    public void onDestroy() {
    	Chartboost.onDestroy(this);
    	super.onDestroy();
    	// The receiver was registered on the application context, which outlives this activity, so
    	// it is unregistered from that same context here and the static field is cleared for the
    	// next instance.
    	if (wakeupReceiver != null) {
    		getApplication().unregisterReceiver(wakeupReceiver);
    		wakeupReceiver = null;
    	}
    	
    	uiHelper.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// Chartboost gets the first chance to consume the back press. Only when it does not is the
    	// default back handling used.
    	if (!Chartboost.onBackPressed())
    	{
    		super.onBackPressed();
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	// Forwards back-key releases to native code. Returning false leaves the event unconsumed,
    	// so the default key-up handling still runs.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    	{
    		JniApp.onBackButtonPressed();
    	}
    	return false;
    }
    
    private void resumeApp() {
    	// Only the first resume after a pause does any work. The flag is cleared, then each song
    	// resumes, then native code is told. Later calls only log.
    	if (_appPaused) {
        	JniApp.log("GameActivity.resumeApp(), app was paused, resuming");
    		_appPaused = false;
    		for (Map.Entry<String, Song> entry : songMap.entrySet())
    			entry.getValue().onResume();
    		JniApp.onAppResume();
    	} else {
    		JniApp.log("GameActivity.resumeApp(), app was not paused, did not try to resume");
    	}
    }

    private void pauseApp() {
    	// Mirrors resumeApp in reverse order: native code is put to sleep first, then every song
    	// in songMap is paused.
    	if (_appPaused == false) {
    		JniApp.log("GameActivity.pauseApp(), app wasn't paused, pausing now");
    		_appPaused = true;
    		JniApp.onAppSleep();
    		for (Map.Entry<String, Song> entry : songMap.entrySet()) {
    			entry.getValue().onPause();
    		}
    	}
    }
    
    private void testKeyguardResumeApp() {
        KeyguardManager kmanager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
        // While the lock screen restricts input, resuming is deferred until ACTION_USER_PRESENT
        // arrives.
        if (kmanager.inKeyguardRestrictedInputMode()) {
        	// only one wakeup receiver is registered at a time
        	if (wakeupReceiver == null) {
            	JniApp.log("GameActivity.testKeyguardResumeApp(), wakeupReceiver was null, creating a new one");
        		// resume once the user unlocks the device
        		wakeupReceiver = new BroadcastReceiver() {
        			@Override
        	   		public void onReceive(Context context, Intent intent) {
        				// Other actions are ignored, and the receiver stays registered until the
        				// user-present action is seen.
        				if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        					JniApp.log("wakeupReceiver.onReceive(), resuming app");
        					resumeApp();
        					// wakeupReceiver is reset only if unregistering succeeds. If it
        					// throws, the field stays set and testKeyguardResumeApp registers no
        					// new receiver.
        					try {
        						context.unregisterReceiver(this);
        						wakeupReceiver = null;
        					} catch (Exception err) {
        						JniApp.log("Wake-up error unregistering receiver: " + err.toString());
        					}
        				}
        				
        			}
        		};
            	JniApp.log("GameActivity.testKeyguardResumeApp(), keyguard active, registering receiver");
        		getApplication().registerReceiver(wakeupReceiver,new IntentFilter(Intent.ACTION_USER_PRESENT));
        	}
        } else {
        	// The device is not locked, so native code and music resume immediately. resumeApp
        	// itself ignores this if the app was never paused.
        	JniApp.log("GameActivity.testKeyguardResumeApp(), resuming app");
            resumeApp();
        }
    }

    private void initChartBoost() {
		String id = null;
		String sig = null;
		
		// The app id and signature are looked up per store, and Chartboost starts only when both
		// are non-null.
		if (isAmazonInstall()) {
			JniApp.log("Initing ChartBoost for Amazon");
			id = JniApp.chartBoostAppIdAmazon();
			sig = JniApp.chartBoostAppSigAmazon();
		} else {
			JniApp.log("Initing ChartBoost for Google Play");
			id = JniApp.chartBoostAppIdGooglePlay();
			sig = JniApp.chartBoostAppSigGooglePlay();
		}
		
		if (id != null && sig != null) {
	    	Chartboost.startWithAppId(this, id, sig );
			Chartboost.setLoggingLevel(CBLogging.Level.ALL); // remove before release
	    	// cb_delegate is an instance field that is initialized at construction, so it is
	    	// already set when onCreate reaches this call.
	    	Chartboost.setDelegate(cb_delegate);
	        Chartboost.onCreate(this);
		}
    }
    
    
    private static final String TAG = "Chartboost";
    private UiLifecycleHelper uiHelper;

    private void initFacebook(Bundle savedInstanceState) {
    	Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
    	// Creates the helper that relays lifecycle events and activity results to the Facebook
    	// session, with fbSessionCallback as its status callback.
    	uiHelper = new UiLifecycleHelper(this, fbSessionCallback);
    	uiHelper.onCreate(savedInstanceState);
    }

    private void createView() {
        // Records whether a previous hierarchy existed before viewGroup is overwritten, because
        // that decides how the edit text is built.
        boolean viewGroupExists = (viewGroup != null);

        viewGroup = new LinearLayout(this);

        view = new GameView(this);
        viewGroup.addView(view);
        
        // On a rebuild, the new GameEditText is built from the previous one. On the first call it
        // starts fresh.
        editText = (viewGroupExists) ? new GameEditText(editText, this) : new GameEditText(this);
        viewGroup.addView(editText);

        setContentView(viewGroup);

        // Restoring runs only after setContentView, once the new edit text is attached. The first
        // call does not restore.
        if (viewGroupExists) editText.onRestore();

    }

    public boolean isKindle() {
        // Compares lowercase values. For example, manufacturer "Amazon" with model "Kindle Fire",
        // or any model beginning with "kf", counts as a Kindle.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String device =  Build.MODEL.toLowerCase();
        return manufacturer.equals("amazon") && (device.equals("kindle fire") || device.startsWith("kf"));
    }

    public boolean isFirstGenKindle() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String device =  Build.MODEL.toLowerCase();
        // Matches only the exact model "kindle fire", a subset of the devices isKindle accepts.
        return manufacturer.equals("amazon") && (device.equals("kindle fire"));
    }
    
    public boolean isAmazonInstall() {
    	// A cached true skips the device and installer checks.
    	if (_isAmazonInstall)
    		return true;
    	// A Kindle device counts as an Amazon install whatever installed the app.
    	if (isKindle()) {
    		JniApp.log("Detected Kindle device, forcing app store source to Amazon...");
    		_isAmazonInstall = true;
    	} else {
    		// Otherwise the installer package must contain ".amazon.". A null installer, as with a
    		// sideloaded install, leaves the result false.
    		String sourceStore = getPackageManager().getInstallerPackageName(getPackageName());
    		if (sourceStore != null && sourceStore.contains(".amazon.")) {
    			JniApp.log("App was installed by Amazon App Store...");
    			_isAmazonInstall = true;
    		}
    	}
    	return _isAmazonInstall;
    }
    
    public String getCurrentAmazonIapUser() {
    	return currentAmazonIapUser;
    }

    public void setCurrentAmazonIapUser(String newCurrentAmazonIapUser) {
    	currentAmazonIapUser = newCurrentAmazonIapUser;
    }

    public abstract String getAppTitle();

    public String getPrimaryGoogleAccount(){
    	// Amazon installs always get an empty string. On other installs the first account of type
    	// "com.google" is returned, or empty when there is none.
    	if (isAmazonInstall()) {
    		return "";
    	} else {
    		JniApp.log("!!!!!!!!!!!!!!!!!         getPrimaryGoogleAccount()         !!!!!!!!!!!!!!!!!");
			AccountManager accts = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
			Account[] availableAccounts = accts.getAccountsByType("com.google");
			if (availableAccounts.length > 0) {
				Account account = availableAccounts[0];
				JniApp.log("type=" + account.type + ", name=" + account.name);
				return account.name;
			} else {
				return "";
			}
    	}
    }

    public String generateGuid() {
    	return UUID.randomUUID().toString();
    }

    public String getLocalIpAddress() {
    	try {
            // Returns the first non-loopback address in enumeration order, across all interfaces.
            // It can be IPv4 or IPv6, and it is empty when there is none or when a SocketException
            // is thrown.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
    	    while (en.hasMoreElements()) {
    	        NetworkInterface intf = en.nextElement();
    	        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
    	        while (enumIpAddr.hasMoreElements()) {
    	            InetAddress inetAddress = enumIpAddr.nextElement();
    	            if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
    	            }
    	        }
    	    }
    	} catch (SocketException ex) {
    		JniApp.warn(ex.toString());
    	}
        return "";
    }

    public String deviceMacAddress() {
        try {
            // Any Throwable, such as a missing service, yields an empty string instead of an
            // exception.
            final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getMacAddress();
        } catch (Throwable ex) {
            JniApp.warn(ex.toString());
            return "";
        }
    }

    public String deviceAndroidId() {
        try {
            // Reads the secure ANDROID_ID setting. initAppsFlyer uses this value, and failures
            // yield an empty string.
            return android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Throwable ex) {
            JniApp.warn(ex.toString());
            return "";
        }
    }
    
    public void playNewSong(int songId, String songName, float volume, boolean loop) {
    	// Only one song per id is kept. An existing song under the same key is destroyed and
    	// removed before the new one starts.
    	String mapKey = Integer.toString(songId);
    	Song song = songMap.get(mapKey);
    	if (song != null) {
    		JniApp.warn("playing a new song before the old one was destroyed");
    		stopSong(songId);
    	}
    	// An empty name only stops any existing song. Otherwise, for example, id 3 with name
    	// "theme.ogg" plays "rez/theme.ogg" and is stored under "3".
    	if (songName.length() > 0) {
	        song = new Song(this);
	        song.playNew("rez/" + songName, volume, loop);
	        songMap.put(Integer.toString(songId), song);
    	}
    }

    public void setSongVolume(int songId, float volume) {
    	// Ids with no entry in songMap are ignored.
    	Song song = songMap.get(Integer.toString(songId));
    	if (song != null) {
    		song.setVolume(volume);
    	}
    }

    public boolean isSongPlaying(int songId) {
    	Song song = songMap.get(Integer.toString(songId));
    	// Unknown ids report false.
    	if (song != null) {
    		return song.isPlaying();
    	}
    	return false;
    }
    
    public void stopSong(int songId) {
    	String mapKey = Integer.toString(songId);
    	Song song = songMap.get(mapKey);
    	// destroy runs before removal, so a stopped song is never left playing without a map
    	// entry. Unknown ids do nothing.
    	if (song != null) {
    		song.destroy();
            songMap.remove(mapKey);
    	}
    }

    /*******************************************************

                    Notifications

    *******************************************************/

    public void cancelAllLocalNotifications() {
		// Cancels through PushNotificationReceiver using the same PushHandler class that
		// scheduling uses.
		PushNotificationReceiver.cancelLocalNotification(this, PushHandler);
    }

    public void scheduleLocalNotification(int alertId, String msg, int delayInSeconds, int repeatInSeconds) {
		// Uses the subclass's getAppTitle as the notification title, and passes the delay and
		// repeat intervals through in seconds.
		PushNotificationReceiver.scheduleLocalNotification(
				this, PushHandler, alertId, msg, this.getAppTitle(), delayInSeconds, repeatInSeconds);
    }

    /*******************************************************

                    Misc

    *******************************************************/

    public void quitApplication() {
    	// Ends the process at once, so later lifecycle callbacks such as onPause or onDestroy do
    	// not run and songs are not destroyed.
    	android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void launchUrl(String url) {
        // An empty URL is ignored. Otherwise the system chooses a handler for ACTION_VIEW.
        if (url.length() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }


    /*******************************************************

                    GooglePlay IAB V3

    *******************************************************/

    // Request code to use when launching the purchase flow
    static final int IAB_V3_RC_REQUEST = 0x8BFA;
    
    public int initInAppPurchases() {
    	// Idempotent once a backend is set. If both setups threw, iapType is still NONE and the
    	// next call tries again.
    	if (iapType != IAPType.NONE) return iapType.ordinal();
    	
    	if (isAmazonInstall()) {
    		initAmazonIap();
    	} else {
    		initGooglePlayIap();
    	}
    	return iapType.ordinal();
    }
    
    public void initGooglePlayIap() {
    	try {
	    	// No public key is passed to the helper.
	    	iabHelper = new IabHelper(this, null);
	
	    	// enable debug logging (for a production application, you should set this to false).
	    	if (JniApp.TACO_SHIP == false) {
	            iabHelper.enableDebugLogging(true);
	    	}
	    	
	        // Setup finishes asynchronously. On success the inventory query runs, and its listener
	        // consumes any owned in-app items.
	        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                if (!result.isSuccess()) {
	                	JniApp.warn("IAB v3 setup failure: " + result);
	                } else {
	    				JniApp.log("IAB v3 setup successful, querying inventory...");
	    				iabHelper.queryInventoryAsync(onReceivedIabv3Inventory);
	                }
	            }
	        });
	        // Set as soon as startSetup returns, before setup finishes. issueIap can therefore
	        // reach launchPurchaseFlow early, and it catches the IllegalStateException that the
	        // helper may throw.
	        iapType = IAPType.GOOGLE_PLAY;
			JniApp.log("Initialized Google Play IAP v3");
        } catch (Throwable ex) {
        	JniApp.warn("Exception in initGooglePlayIap: " + ex);
        }
    }
    
    public void initAmazonIap() {
    	try {
    		AmazonPurchaseListener purchaseListener = new AmazonPurchaseListener(this);
    		// The listener is registered on the application context before the user-data request,
    		// so it is in place for that response.
    		PurchasingService.registerListener(this.getApplicationContext(), purchaseListener);
    		PurchasingService.getUserData();
    		// Purchases are enabled right away for Amazon. The Google Play path enables them only
    		// after its inventory query succeeds.
    		JniApp.enableInAppPurchases(true);
    		iapType = IAPType.AMAZON;
			JniApp.log("Initialized Amazon IAP");
        } catch (Throwable ex) {
        	JniApp.warn("Exception in initAmazonIap: " + ex);
        }
    }
    
    public void initAppsFlyer() {
		// IMEI collection is turned off on every launch. Tracking starts only when a developer key
		// is configured, with the Android id supplied first.
		AppsFlyerLib.getInstance().setCollectIMEI(false);
    	String appFlyersKey = JniApp.appsFlyerDevKey();
    	if (appFlyersKey.length() > 0) {
    		AppsFlyerLib.getInstance().setAndroidIdData(deviceAndroidId());
    		AppsFlyerLib.getInstance().startTracking(this.getApplication(), appFlyersKey);
    	}
    }
    
    public boolean initTapjoy() {
		JniApp.log("TAPJOY initTapjoy");
    	
    	String appKey = "";
    	String secretKey = "";
    	
    	// The Amazon branch leaves both keys empty, so Tapjoy always ends up disabled on Amazon
    	// installs.
    	if (isAmazonInstall()) {
    	} else {
    		JniApp.log("initTapjoy Google Play");
        	appKey = JniApp.tapjoyAppIdGooglePlay();
        	secretKey = JniApp.tapjoySecretGooglePlay();
    	}

    	// Both keys must be non-empty. tapjoyEnabled then guards setTapjoyUserId and
    	// showTapjoyOfferwall.
    	if (appKey.length() > 0 && secretKey.length() > 0) {
    		tapjoyEnabled = true;
    		JniApp.log("Tapjoy Version: 10.2.0");
    		TapjoyConnect.requestTapjoyConnect(this, appKey, secretKey);
    		return true;
    	} else {
    		tapjoyEnabled = false;
    		return false;
    	}
    }
    
    public boolean initFlurry() {
    	// Always returns true. The only setup is routing Flurry ad callbacks to this activity.
    	FlurryAds.setAdListener(this);
    	return true;
    }
    
    public void setFlurryUserId(String userId) {
    	JniApp.log("setFlurryUserId");
    	
        Map<String, String> userCookies = new HashMap<String, String>(); 
        // Sends the user id to Flurry ads as a single cookie named "user_id", replacing the whole
        // cookie map on each call.
        userCookies.put("user_id", userId);
    	FlurryAds.setUserCookies(userCookies);
    }
    
    private String adTypeToAdSpace(String adType) {
    	// Unrecognized ad types fall back to the normal space, so a misspelled type still maps to
    	// an ad space.
    	if (adType.equals(FLURRYADTYPE_INTERSTITIAL)) {
    		return FLURRYADSPACE_INTERSTITIAL;
    	} else if (adType.equals(FLURRYADTYPE_NORMAL)) {
    		return FLURRYADSPACE_NORMAL;
    	} else {
    		/* not sure what to do here, for now default to normal */
    		return FLURRYADSPACE_NORMAL;
    	}
    }

    private String adSpaceToAdType(String adSpace) {
    	// Unrecognized ad spaces are reported as the normal type.
    	if (adSpace.equals(FLURRYADSPACE_NORMAL)) {
    		return FLURRYADTYPE_NORMAL;
    	} else if (adSpace.equals(FLURRYADSPACE_INTERSTITIAL)) {
    		return FLURRYADTYPE_INTERSTITIAL;
    	} else {
    		/* if we don't recognize the ad space, assume the ad type is normal */
    		return FLURRYADTYPE_NORMAL;
    	}
    }
    
    public boolean isFlurryAdReady(String adType) {
    	JniApp.log("isFlurryAdReady - adType:" + adType);
    	
    	// Readiness is checked for a fullscreen ad in the space that the native ad type maps to.
    	String adSpace = adTypeToAdSpace(adType);
    	
    	JniApp.log("isFlurryAdReady - adSpace:" + adSpace);

    	return FlurryAds.isAdAvailable(this, adSpace, FlurryAdSize.FULLSCREEN, 1L);
    }

    public void queueFlurryAd(String adType) {
    	JniApp.log("queueFlurryAd - adType:" + adType);
    	
    	String adSpace = adTypeToAdSpace(adType);
    	
    	JniApp.log("queueFlurryAd - adSpace:" + adSpace);
    	
    	// The fetched ad is attached to the current viewGroup, which createView replaces on each
    	// resume.
    	FlurryAds.fetchAd(this, adSpace, viewGroup, FlurryAdSize.FULLSCREEN);
    }
    
    public void showFlurryAd(String adType) {
    	JniApp.log("showFlurryAd - adType:" + adType);
    	
    	String adSpace = adTypeToAdSpace(adType);
    	
    	JniApp.log("showFlurryAd - adSpace:" + adSpace);
    	
    	// Displays in the current viewGroup. Whether the ad is ready is left to isFlurryAdReady,
    	// which is not checked here.
    	FlurryAds.displayAd(this, adSpace, viewGroup);
    }
    
    // Flurry events
	@Override
	public void spaceDidReceiveAd(String adSpace) {
    	JniApp.log("flurry spaceDidReceiveAd - adSpace:" + adSpace);
    	
    	// The space is mapped back to a native type so that native code hears about readiness in
    	// its own terms.
    	String adType = adSpaceToAdType(adSpace);

    	JniApp.log("flurry spaceDidReceiveAd - adType:" + adType);

    	JniApp.onFlurryAdReady(adType);
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
    	JniApp.log("flurry spaceDidFailToReceiveAd - adSpace:" + adSpace);
    	
    	String adType = adSpaceToAdType(adSpace);

    	JniApp.log("flurry spaceDidFailToReceiveAd - adType:" + adType);
		
    	// Native code is told the ad for this type is unavailable.
    	JniApp.onFlurryAdNotAvailable(adType);
	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		JniApp.log("flurry shouldDisplayAd: " + adSpace);
		// Every ad Flurry offers is allowed to display.
		return true;
	}
	
	@Override
	public void onRenderFailed(String adSpace) {
		JniApp.log("flurry onRenderFailed: " + adSpace);
	}

	@Override
	public void onRendered(String adSpace) {
		JniApp.log("flurry onRendered: " + adSpace);
	}
	
    @Override
    public void onAdClosed(String adSpace) {
    	JniApp.log("flurry onAdClosed - adSpace:" + adSpace);
    	
    	String adType = adSpaceToAdType(adSpace);

    	JniApp.log("flurry onAdClosed - adType:" + adType);
    	
    	// completion of the video is not known here, so it is always reported as not completed
    	JniApp.onFlurryAdComplete(adType, false); 
    }

    @Override
    public void onApplicationExit(String adSpace) {
    	JniApp.log("flurry onApplicationExit: " + adSpace);
    }

    @Override
    public void onAdClicked(String adSpace) {
    	JniApp.log("flurry onAdClicked: " + adSpace);
    }

    @Override
    public void onAdOpened(String adSpace) {
    	JniApp.log("flurry onAdOpened: " + adSpace);
    }

    @Override
    public void onVideoCompleted(String adSpace) {
    	JniApp.log("flurry onVideoCompleted: " + adSpace);
    }
    
    // end Flurry events
	
	
    public void setTapjoyUserId(String userId) {
		JniApp.log("TAPJOY setTapjoyUserId: " + userId);
		
		// Does nothing when initTapjoy did not enable Tapjoy.
		if (tapjoyEnabled == false)
			return;
		
    	TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
    }
    
    private void _issueAmzIap(String amzPurchaseIapSku) {
		JniApp.log(String.format("issueIap: attempting to purchase %s", amzPurchaseIapSku));
		// Delegates to amzPurchase, which marks the purchase as in flight before sending the
		// request.
		amzPurchase(amzPurchaseIapSku);
    }
    
    public void issueIap(String sku) {
    	// Routes by the backend chosen in initInAppPurchases. A NONE backend only logs a warning.
    	switch (iapType) {
    	case AMAZON:
    		_issueAmzIap(sku);
    		break;
    	case GOOGLE_PLAY:
   			try {
	    		// The payload comes from generateDeveloperPayloadGooglePlayIabv3. The result
	    		// returns through onActivityResult to iabHelper, which calls
	    		// iabV3PurchaseFinishedListener.
	    		String payload = generateDeveloperPayloadGooglePlayIabv3();
    			iabHelper.launchPurchaseFlow(this, sku, IAB_V3_RC_REQUEST, iabV3PurchaseFinishedListener, payload);
   			} catch (IllegalStateException ex) {
   				JniApp.warn("IllegalStateException in iabHelper.launchPurchaseFlow: " + ex);
   			}
    		break;
    	default:
    		JniApp.warn("issueIap called for invalid iapType");
    		break;
    	}
    }

    public void restoreIaps() {
    	// Only logs. On an Amazon install both warnings are written.
    	if (isAmazonInstall()) {
    		JniApp.warn("restoreIaps not supported for Amazon IAP V2");
    	}
    	
   		JniApp.warn("restoreIaps not supported for GOOGLE_IAB_V3");
    }
	
    public void flurryEvent(String eventName) {
    	// Pushed parameters are attached to this one event and then dropped. For example, after
    	// pushing "level"="3", flurryEvent("win") sends it with that parameter, and a following
    	// flurryEvent("lose") sends no parameters.
    	if (flurryEventParams != null)
    	{
    		FlurryAgent.logEvent(eventName, flurryEventParams);
    		flurryEventParams = null;
    	}
    	else
    	{
    		FlurryAgent.logEvent(eventName);
    	}
    }
    
    public void flurryEventPushParam(String paramKey, String paramValue) {
    	// The map is created lazily. Pushing the same key twice before an event keeps only the
    	// later value.
    	if (null == flurryEventParams)
    		flurryEventParams = new HashMap<String, String>();
    	flurryEventParams.put(paramKey, paramValue);
    }
    
    public void showTapjoyOfferwall() {
    	// Does nothing when Tapjoy was not enabled.
    	if (tapjoyEnabled == false)
    		return;
    	
    	TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    /*******************************************************

                    Billing Report Handlers

    *******************************************************/

    class BillingResponseHandler extends ResponseHandler {
        @Override
        public void onInAppPurchasesSupported(boolean supported) {
            // Passes the support flag straight to native code.
            JniApp.enableInAppPurchases(supported);
        }

        @Override
        public void onPurchaseCancelled(String orderId) {
            // Cancellation is reported with code 1 and failure with code 4, the same codes the IAB
            // v3 listeners use.
            JniApp.reportPurchaseResult(orderId, 1);
        }

        @Override
        public void onPurchaseFailure(String orderId) {
            JniApp.reportPurchaseResult(orderId, 4);
        }


    }

    /*******************************************************

                    Amazon
    
    *******************************************************/
    
    public void notifyAmazonPurchaseFulfilled(String receiptId) {
    	JniApp.log("Amazon: notifyAmazonPurchaseFulfilled");

    	// Fulfillment is sent to Amazon only on Amazon installs. Other installs just log.
    	if (isAmazonInstall() == false) {
    		// just in case google play indeed has empty receiptIds and we try to call PurchasingService.notifyFulfillment below...
    		JniApp.warn("notifyAmazonPurchaseFulfilled called from non-amazon install. Doing nothing.");
    		return;
    	}
    	
        // A non-empty receipt is marked FULFILLED. An empty one is only logged, and tacoShip
        // decides which warning text is used.
        if (receiptId.isEmpty() == false) {
        	JniApp.log("Amazon: notifyAmazonPurchaseFulfilled - rect not empty");
        	PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            JniApp.log(String.format("Marked AMZ IAP with receiptId='%s' as fulfilled. Done with this IAP.", receiptId));

        } else {
        	JniApp.log("Amazon: notifyAmazonPurchaseFulfilled - rect empty.");
        	if (JniApp.tacoShip()) {
            	JniApp.warn("Attempting to fulfill empty receiptId, this should not happen!");
        	} else {
        		JniApp.warn("Amazon: Attempting to fulfill empty ReceiptID - this should only happen in dev and only if you are *not* testing amazon IAPs.");
            	JniApp.warn("Attempting to fulfill empty ReceiptID - this should only happen in dev and only if you are *not* testing amazon IAPs.");
        	}
        }
    }

    public void getAmzPurchaseUpdates() {
    	// The static flag is set before the request so the listener can tell that the response is
    	// a purchase-update reply. The false argument asks for updates without resetting.
    	AmazonPurchaseListener.isRequestingAmzPurchaseUpdates = true;
    	String purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false).toString();
        JniApp.log(String.format("Sending PurchasingService.getPurchaseUpdates with RequestId='%s'", purchaseUpdateRequestId));
        
    }

    public void amzPurchase(String amzPurchaseIapSku) {
    	// The SKU and the in-flight flag are stored statically before the request so that the
    	// listener can match the response. The flag also stops onResume from fetching updates in
    	// the meantime.
    	AmazonPurchaseListener.amzPurchaseIapSku = amzPurchaseIapSku;
		AmazonPurchaseListener.isRequestingAmzPurchase = true;
    	String purchaseRequestId = PurchasingService.purchase(amzPurchaseIapSku).toString(); 
    	JniApp.log(String.format("Purchasing '%s'\nPurchasingService.purchase requestId='%s'", amzPurchaseIapSku, purchaseRequestId));
    }
    
    /*******************************************************

    AppsFlyer
    
    *******************************************************/

    
    public void notifyAppsFlyerOfPurchase(String sku, double price) {
    	JniApp.log("notifying AppsFlyer of purchase: " + sku + ", " + price);
    	String appFlyersKey = JniApp.appsFlyerDevKey();
    	// Nothing is sent without a developer key. The purchase is recorded as an "af_purchase"
    	// event with the currency fixed to USD.
    	if (appFlyersKey.length() > 0) {
    		JniApp.log("Notifying AppsFlyer of purchase: " + sku + ", " + price);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_currency", "USD");
            eventValue.put("af_content_id", sku);
            eventValue.put("af_revenue", price);
            AppsFlyerLib.getInstance().trackEvent(this.getApplication(), "af_purchase", eventValue);
    	}
    }

    /*******************************************************

    Chartboost
    
    *******************************************************/
 
    public void notifyChartboostOfPurchase(String sku, double price) {
    	JniApp.log("notifying chartBoost of purchase: " + sku + ", " + price);
    	// The store call is chosen by install source. The price is passed as text, so 0.99 becomes
    	// "0.99", with the currency fixed to USD.
    	if (isAmazonInstall()) {
    		CBAnalytics.trackInAppAmazonStorePurchaseEvent(sku, "IAP", "" + price,"USD", "", "", "");
    	} else {
    		CBAnalytics.trackInAppGooglePlayPurchaseEvent(sku, "IAP", "" + price,"USD", "", "", "");
    	}
    }
    
    /**
     * Every should* callback returns true, so Chartboost may request and display anything. All
     * other callbacks only log.
     */
    private ChartboostDelegate cb_delegate = new ChartboostDelegate()
    {
        /*
         * Chartboost delegate methods: they log each event and allow every
         * request and display.
         */

    	
        /*
         * shouldRequestInterstitial
         * 
         * Called before requesting an interstitial.
         */
        public boolean shouldRequestInterstitial(String location) {
        	JniApp.log("SHOULD REQUEST INTERSTITIAL '" + (location != null ? location : "null"));
            return true;
        }

        /*
         * shouldDisplayInterstitial
         * 
         * Called before displaying an interstitial.
         */
        public boolean shouldDisplayInterstitial(String location) {
        	JniApp.log("SHOULD DISPLAY INTERSTITIAL '" + (location != null ? location : "null"));
            return true;
        }

        /*
         * didCacheInterstitial
         * 
         * Passes in the location of the impression that has successfully cached.
         */
        public void didCacheInterstitial(String location) {
        	JniApp.log("DID CACHE INTERSTITIAL '" + (location != null ? location : "null"));
        }

        /*
         * didFailToLoadInterstitial
         * 
         * Called when an interstitial failed to load.
         */
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        	JniApp.log("DID FAIL TO LOAD INTERSTITIAL '" + (location != null ? location : "null") + " Error: " + error.name());
        }

        /*
         * didDismissInterstitial
         * 
         * This is called when an interstitial is dismissed
         */
        public void didDismissInterstitial(String location) {
        	JniApp.log("DID DISMISS INTERSTITIAL: " + (location != null ? location : "null"));
        }

        /*
         *  didCloseInterstitial
         * 
         * This is called when an interstitial is closed
         */
        public void didCloseInterstitial(String location) {
        	JniApp.log("DID CLOSE INTERSTITIAL: " + (location != null ? location : "null"));
        }

        /*
         * didClickInterstitial
         * 
         * This is called when an interstitial is clicked
         */
        public void didClickInterstitial(String location) {
        	JniApp.log("DID CLICK INTERSTITIAL: " + (location != null ? location : "null"));
        }

        /*
         * didDisplayInterstitial
         * 
         * Called after the interstitial has been shown on the screen
         */
        public void didDisplayInterstitial(String location) {
        	JniApp.log("DID DISPLAY INTERSTITIAL: " + (location != null ? location : "null"));
        }

        /*
         * More Apps Delegate methods
         */

        /*
         * shouldRequestMoreApps
         * 
         * Called before requesting more apps.
         */
        public boolean shouldRequestMoreApps(String location) {
            JniApp.log("SHOULD REQUEST MORE APPS: " + (location != null ? location : "null"));
            return true;
        }

        /*
         * shouldDisplayMoreApps
         * 
         * Called before displaying the more apps page.
         */
        public boolean shouldDisplayMoreApps(String location) {
        	JniApp.log("SHOULD DISPLAY MORE APPS: " + (location != null ? location : "null"));
            return true;
        }

        /*
         * didFailToLoadMoreApps
         * 
         * Called when more apps has failed to load.
         */
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
        	JniApp.log("DID FAIL TO LOAD MOREAPPS " + (location != null ? location : "null") + " Error: " + error.name());
        }

        /*
         * didCacheMoreApps
         * 
         * Passes in the location (name) of the more apps view that has cached succesfully.
         */
        public void didCacheMoreApps(String location) {
        	JniApp.log("DID CACHE MORE APPS: " + (location != null ? location : "null"));
        }

        /*
         * didDismissMoreApps
         * 
         * This is called when the more apps page is dismissed
         */
        public void didDismissMoreApps(String location) {
        	JniApp.log("DID DISMISS MORE APPS " + (location != null ? location : "null"));
        }

        /*
         * didCloseMoreApps
         * 
         * This is called when the more apps page is closed.
         */
        public void didCloseMoreApps(String location) {
        	JniApp.log("DID CLOSE MORE APPS: " + (location != null ? location : "null"));
        }

        /*
         * didClickMoreApps
         * 
         * This is called when the more apps page is clicked.
         */
        public void didClickMoreApps(String location) {
        	JniApp.log("DID CLICK MORE APPS: " + (location != null ? location : "null"));
        }

        /*
         * didDisplayMoreApps
         * 
         * This is called when the more apps page has been displayed on screen.
         */
        public void didDisplayMoreApps(String location) {
        	JniApp.log("DID DISPLAY MORE APPS: " + (location != null ? location : "null"));
        }
        
        /*
         * didFailToRecordClick
         * 
         * This is called when a click could not be recorded.
         */
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            JniApp.log("DID FAILED TO RECORD CLICK " + (uri != null ? uri : "null") + ", error: " + error.name());
        }

    	/*
    	 * Rewarded Video Delegate Methods
    	 */
    	public boolean shouldDisplayRewardedVideo(String location)
    	{
    		JniApp.log(String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", (location != null ? location : "null")));
    		return true;
    	}
    	
    	public void didCacheRewardedVideo(String location)
    	{
    		JniApp.log(String.format("DID CACHE REWARDED VIDEO: '%s'", (location != null ? location : "null")));
    	}
    	
    	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
    	{
    		JniApp.log(String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", (location != null ? location : "null"), error.name()));
    	}
    	
    	public void didDismissRewardedVideo(String location)
    	{
    		JniApp.log(String.format("DID DISMISS REWARDED VIDEO '%s'", (location != null ? location : "null")));
    	}
    	
    	public void didCloseRewardedVideo(String location)
    	{
    		JniApp.log(String.format("DID CLOSE REWARDED VIDEO '%s'", (location != null ? location : "null")));
    	}
    	
    	public void didClickRewardedVideo(String location)
    	{
    		JniApp.log(String.format("DID CLICK REWARDED VIDEO '%s'", (location != null ? location : "null")));
    	}
    	
    	public void didCompleteRewardedVideo(String location, int reward)
    	{
    		JniApp.log(String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", (location != null ? location : "null"), reward));
    	}
    	
    	public void didDisplayRewardedVideo(String location)
    	{
    		JniApp.log(String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));		
    	}
    	
    	public void willDisplayVideo(String location)
    	{
    		JniApp.log(String.format("WILL DISPLAY VIDEO '%s", location));
    	}
    };
    
    public void showChartboostInterstitial() {
        JniApp.log("ACTUALLY showing the chartboost interstitial");
    	// Always shows the "Default" location.
    	Chartboost.showInterstitial("Default");
    }

    /*******************************************************

    TordeTec
    
    *******************************************************/
 
    private void initTordeTec() {
    	JniApp.log("TordeTec: initTordeTec");
    	
    	String zoneId = JniApp.tordeTecZoneId();
    	// Returns without creating an ad when no zone id is available. Loading starts right after
    	// construction, and the listener is attached afterwards.
    	if (zoneId == null) return;

    	JniApp.log("TordeTec: initTordeTec new PopupAd");
    	tordeTecAdInterstitial = new PopupAd(this, zoneId);
    	JniApp.log("TordeTec: initTordeTec load");
    	tordeTecAdInterstitial.load();
    	
    	JniApp.log("TordeTec: initTordeTec create listener");
    	tordeTecAdInterstitial.setPopupAdListener(new PopupAdListener()
    	{
    		@Override
    		public void popoverDidFailToLoadWithError(Exception e)
    		{
    			JniApp.log("TordeTec Interstitial: popoverDidFailToLoadWithError: " + e.toString());
    		}
    		
    	    @Override
    	    public void didCacheInterstitial() {
    	    	JniApp.log("TordeTec Interstitial: didCacheInterstitial");
    	    	// The zone id is read again from JniApp when reporting, and the second argument is
    	    	// always false.
    	    	JniApp.onTordeTecAdCached(JniApp.tordeTecZoneId(), false/*didImpressionFStart*/);
    	    }

    	    @Override
    	    public void willAppear() {
    	    	JniApp.log("TordeTec Interstitial: willAppear");
    	    }

    	    @Override
    	    public void willDisappear(DisappearReason arg0) {
    	    	JniApp.log("TordeTec Interstitial: willDisappear");
    	    	// Each dismissal is reported as complete, with the flag always false.
    	    	JniApp.onTordeTecAdComplete(JniApp.tordeTecZoneId(), false /*wasImpressionSuccessful*/);
    	    }

			@Override
			public void onRewardedAdFinished() {
    	    	JniApp.log("TordeTec Interstitial: onRewardedAdFinished");
				
			}
    	});
	}

    public boolean isTordeTecInterstitialEnabled() {
    	JniApp.log("isTordeTecInterstitialEnabled");

    	String zoneId = JniApp.tordeTecZoneId();
    	// Null and empty zone ids both mean disabled.
    	if (zoneId == null) {
    		JniApp.log("isTordeTecInterstitialEnabled: zone id null");
    		return false;
    	} else if (zoneId.length() == 0) {
    		JniApp.log("isTordeTecInterstitialEnabled: no zone id");
    		return false;
    	}

    	JniApp.log("isTordeTecInterstitialEnabled? YUP");
    	return true;
    }
    
    public boolean isTordeTecInterstitialReady() {
    	JniApp.log("isTordeTecInterstitialReady");
    	
    	// Amazon installs always report not ready, even if initTordeTec created the ad object.
    	if (isAmazonInstall()) return false;
    	if (isTordeTecInterstitialEnabled() == false) return false;

    	if (tordeTecAdInterstitial == null) {
    		return false;
    	} else {
    		boolean ready = tordeTecAdInterstitial.isReady();
        	JniApp.log("isTordeTecInterstitialReady: " + ready);
    		return ready;
    	}
    }
    
    public void queueTordeTecInterstitial() {
    	JniApp.log("queueTordeTecInterstitial");
    	
    	// Only reloads an existing ad. It never creates one, so nothing happens if initTordeTec
    	// did not run.
    	if (isTordeTecInterstitialEnabled() == false) return;
    	if (isAmazonInstall()) return;

    	if (tordeTecAdInterstitial == null) return;
    	tordeTecAdInterstitial.load();
    }
    
    public void showTordeTecInterstitial() {
    	JniApp.log("showTordeTecInterstitial");
    	
    	// Does nothing when the ad is missing or not ready, and the caller is not told.
    	if (tordeTecAdInterstitial != null) {
    		if (tordeTecAdInterstitial.isReady()) {
    	    	JniApp.log("Presenting TordeTec Ad");
    			tordeTecAdInterstitial.presentAd();
    		}
    	}
    }
    
    /*******************************************************

    TordeTec Rewarded Ad
    
    *******************************************************/
 
    public void initTordeTecRewarded(final String tordeTecUserId) {
    	// Construction, listener setup and load all happen on the UI thread. The method returns
    	// before they run, so tordeTecAdRewarded can still be null right after the call.
    	runOnUiThread(new Runnable() {
            public void run() {
            	GameActivity ga = GameActivity.this;
            	JniApp.log("initTordeTecRewarded: " + tordeTecUserId);

            	String zoneId = JniApp.tordeTecZoneIdRewarded();
            	// Returns without creating an ad when no rewarded zone id is available.
            	if (zoneId == null) return;

            	JniApp.log("TordeTec: initTordeTecRewarded new PopupAd");
            	tordeTecAdRewarded = new RewardedAd(ga, zoneId, tordeTecUserId);
            	
            	JniApp.log("TordeTec: initTordeTecRewarded create listener");
            	tordeTecAdRewarded.setPopupAdListener(new PopupAdListener()
            	{
            		@Override
            		public void popoverDidFailToLoadWithError(Exception e)
            		{
            			JniApp.log("TordeTec Rewarded: popoverDidFailToLoadWithError: " + e.toString());
            		}
            		
            	    @Override
            	    public void didCacheInterstitial() {
            	    	JniApp.log("TordeTec Rewarded: didCacheInterstitial");
            	    	// Reports against the rewarded zone id, with the flag always false.
            	    	JniApp.onTordeTecAdCached(JniApp.tordeTecZoneIdRewarded(), false/*didImpressionFStart*/);
            	    }

            	    @Override
            	    public void willAppear() {
            	    	JniApp.log("TordeTec Rewarded: willAppear");
            	    }

            	    @Override
            	    public void willDisappear(DisappearReason arg0) {
            	    	JniApp.log("TordeTec Rewarded: willDisappear");
            	    	// Each dismissal is reported as complete, with the flag always false.
            	    	JniApp.onTordeTecAdComplete(JniApp.tordeTecZoneIdRewarded(), false /*wasImpressionSuccessful*/);
            	    }

        			@Override
        			public void onRewardedAdFinished() {
                    	JniApp.log("TordeTec Rewarded: onRewardedAdFinished");
        			}
            	});
            	
            	tordeTecAdRewarded.load();
            }
    	});
}

    public boolean isTordeTecRewardedEnabled() {
    	JniApp.log("isTordeTecRewardedEnabled");

    	String zoneId = JniApp.tordeTecZoneIdRewarded();
    	// Null and empty rewarded zone ids both mean disabled.
    	if (zoneId == null) {
    		JniApp.log("isTordeTecRewardedEnabled: zone id null");
    		return false;
    	} else if (zoneId.length() == 0) {
    		JniApp.log("isTordeTecRewardedEnabled: no zone id");
    		return false;
    	}

    	JniApp.log("isTordeTecRewardedEnabled? YUP");
    	return true;
    }
    
    public boolean isTordeTecRewardedReady() {
    	JniApp.log("isTordeTecRewardedReady");
    	
    	// Amazon installs always report not ready.
    	if (isAmazonInstall()) return false;
    	if (isTordeTecRewardedEnabled() == false) return false;

    	if (tordeTecAdRewarded == null) {
    		return false;
    	} else {
    		boolean ready = tordeTecAdRewarded.isReady();
        	JniApp.log("isTordeTecRewardedReady: " + ready);
    		return ready;
    	}
    }
    
    public void queueTordeTecRewarded(String tordeTecUserId) {
    	JniApp.log("queueTordeTecRewarded: " + tordeTecUserId);
    	
    	// Queueing is refused on Amazon installs and when no rewarded zone id exists.
    	if (isTordeTecRewardedEnabled() == false || isAmazonInstall()) {
        	JniApp.log("queueTordeTecRewarded: NOT ENABLED");
    		return;
    	}

    	// The first call creates the ad, which also loads it. Later calls only reload, so the user
    	// id given on later calls is not used.
    	if (tordeTecAdRewarded == null)
    	{
        	JniApp.log("queueTordeTecRewarded: need to initialize");
    		initTordeTecRewarded(tordeTecUserId);
    	}
    	else
    	{
        	tordeTecAdRewarded.load();
    	}
    }
    
    public void showTordeTecRewarded() {
    	JniApp.log("showTordeTecRewarded");
    	
    	// Does nothing when the ad is missing or not ready.
    	if (tordeTecAdRewarded != null) {
    		if (tordeTecAdRewarded.isReady()) {
    	    	JniApp.log("showTordeTecRewarded Presenting TordeTec Ad");
    			tordeTecAdRewarded.presentAd();
    		}
    	}
    }
    
    // Virtuals
    
    public void notifyPurchaseComplete(String sku) { }
	/**
	 * The default accepts every nonce. Subclasses may override it.
	 */
	public boolean validateIapNonce(int purchaseNonce){
        return true;
    }
    
    public double secondsSinceEpoch() {
        // Converts milliseconds to fractional seconds. For example, 1500 ms gives 1.5.
        return ((double)System.currentTimeMillis()) / 1000.0;
    }

    /*******************************************************

                    Soft Keyboard
    
    *******************************************************/

	public boolean showKeyboard() {
        // The flag is set only inside the posted runnable, so two calls made before it runs both
        // return true and post two requests.
        if (editText.keyboardShowing) return false;
        runOnUiThread(new Runnable() {
            public void run() {
            	editText.requestFocus();
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.showSoftInput(editText, 0);
	            editText.keyboardShowing = true;
            }
         });
        return true;
	}

	public boolean hideKeyboard() {
        // Hides the keyboard without clearing the typed text.
        return hideKeyboard(false);
	}

	public boolean hideKeyboard(final boolean clearEditText) {
        // Returns false when the keyboard is already hidden. Otherwise the text is cleared if
        // asked, focus is dropped and the IME is hidden on the UI thread.
        if (!editText.keyboardShowing) return false;
        runOnUiThread(new Runnable() {
            public void run() {
            	if (clearEditText) editText.getText().clear();
            	editText.clearFocus();
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	            editText.keyboardShowing = false;
            }
         });
        return true;
	}

    /*******************************************************

                    Facebook API Integration
    
    *******************************************************/

    public void facebookDebug() {
    	// Turns on extra Facebook SDK logging of requests, access tokens, raw responses and cache
    	// activity.
    	Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
    	Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
    	Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
    	Settings.addLoggingBehavior(LoggingBehavior.CACHE);
    }
    
    /**
     * Records which Facebook request is pending, so that the session and activity-result callbacks
     * act only on the one they belong to.
     */
    public enum FacebookAction {
    	NONE, LOGIN, PUBLISH
    }
    
    private static final boolean FB_SUCCEED_BOOL = false;
    public boolean facebookInitialize(){
    	// Always returns FB_SUCCEED_BOOL, which is false.
    	return FB_SUCCEED_BOOL;
    }
    
    /**
     * Static, so a pending action is still seen by the callbacks even if the activity is recreated
     * meanwhile.
     */
    public static FacebookAction fbAction = FacebookAction.NONE;

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // handled by the in-app billing helper
            return;
        } else {
        	// Only results that iabHelper does not claim reach super and the Facebook helper.
        	// Billing results return early.
        	super.onActivityResult(requestCode, resultCode, data);
        }
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		
	    if (fbAction == FacebookAction.PUBLISH) {
	    	// A pending publish-permission request is treated as granted only for this request
	    	// code together with RESULT_OK. fbAction is then cleared, so the grant is reported
	    	// once.
	    	if (requestCode == 64206 && resultCode == RESULT_OK) {
	    		fbAction = FacebookAction.NONE;
		    	JniApp.log("Facebook publish permission granted");
		    	JniApp.fireFacebookPermissionsGranted();
	    	}
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the Facebook helper store its session state with the activity's saved state.
		uiHelper.onSaveInstanceState(outState);
	}

	public boolean facebookLogin() {
		JniApp.log("attempting to open a facebook session");
		try {
			// fbAction is set before the session is opened, so onSessionStateChange reports the
			// login. It always returns false, and the outcome arrives later through the native
			// callback.
			fbAction = FacebookAction.LOGIN;
			openSessionOnUiThread();
        	
		} catch (Throwable ex) {
        	JniApp.log("CAUGHT FACEBOOK EXCEPTION: " + ex.getCause().toString());
        	JniApp.log("CAUGHT FACEBOOK EXCEPTION: " + ex.toString());
    	}
    	return false;
	}

	public boolean facebookAddPublishPermission() {
	    // Needs an active session. If "publish_stream" is already granted, native code is told at
	    // once. Otherwise PUBLISH is recorded and onActivityResult reports the grant.
	    List<String> permissions = Arrays.asList("publish_stream");

	    Session currentSession = Session.getActiveSession();
	    if (currentSession.getPermissions().containsAll(permissions)) {
	    	JniApp.log("Facebook publish permission ALREADY granted");
	    	JniApp.fireFacebookPermissionsGranted();
	    } else {
	    	fbAction = FacebookAction.PUBLISH;
	    	Session.NewPermissionsRequest newPermissionsRequest = new Session
	    			.NewPermissionsRequest(this, permissions);
	    	currentSession.requestNewPublishPermissions(newPermissionsRequest);
	    }
	    return false;
	}
	
	public boolean facebookSilentLogin(boolean allowLoginUI) {
		Session session = Session.getActiveSession();
    	// With UI allowed it returns true without looking at the session. Without UI it is true
    	// only for an open session or a cached token.
    	if (allowLoginUI) {
    		return true;
    	} else {
    		return (session.isOpened() ||
    				session.getState() == SessionState.CREATED_TOKEN_LOADED);
    	}
	}
	
	protected void onClickLogin() {
	    List<String> permissions = Arrays.asList("user_friends");

	    Session session = Session.getActiveSession();
	    // With no session, or one already open or closed, a new active session opens with login
	    // UI. A session still in an earlier state is opened for read instead. Both paths ask for
	    // "user_friends" and report through fbSessionCallback.
	    if (session == null || session.isOpened() || session.isClosed()) {
	        Session.openActiveSession(this, true, permissions , fbSessionCallback);
	    } else {
	        Session.OpenRequest openRequest = new Session.OpenRequest(this)
	        	.setCallback(fbSessionCallback)
	            .setPermissions(permissions);

	        session.openForRead(openRequest);
	    }
	}
	
	protected void onClickLogout() {
		Session session = Session.getActiveSession();
		// Clearing the token also removes cached login information. An already closed session is
		// left alone.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}
	
	/**
	 * The session open runs on the UI thread, which is why facebookLogin cannot return the result
	 * directly.
	 */
	private void openSessionOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
            	onClickLogin();
            }
        });
	}

	public boolean facebookLogout() {
		JniApp.log("attempting to close a facebook session");
		// Always returns false, whatever the session state.
		onClickLogout();
    	return false;
	}
	
	private void showRequestsDialog(String message, String to) {
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("to", to);
        
        WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {
            public void onComplete(Bundle values, FacebookException error) {
                String requestId = "";
                String recipients = "";
                // Cancellation and other errors both report failure with empty request and
                // recipient strings. Only the log text differs.
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                    	JniApp.log("Request Cancelled");
                    	JniApp.fireFacebookFriendsInvited(false, "", "");
                    } else {
                    	JniApp.log("Network Error");
                    	JniApp.fireFacebookFriendsInvited(false, "", "");
                    }
                } else {
                    requestId = values.getString("request");
                    if (requestId != null) {
                        int i = 0;
                        // Collects recipients from keys "to[0]", "to[1]" and so on until a key is
                        // missing. For example, to[0]=11 and to[1]=22 give "11,22".
                        while (values.containsKey("to[" + i + "]")) {
                            if (i > 0) recipients += ",";
                            recipients += values.getString("to[" + i + "]");
                            ++i;
                        }
                        JniApp.fireFacebookFriendsInvited(true, requestId, recipients);
                    }  else {
                    	JniApp.log("Request cancelled");
						JniApp.fireFacebookFriendsInvited(false, "", "");
                    }
                }   
            }
        };
                
        // The dialog uses the current active session and the message and recipient parameters
        // built above.
        WebDialog requestsDialog = (
            new WebDialog.RequestsDialogBuilder(this,
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(onCompleteListener)
                .build();
        requestsDialog.show();
    }
	
	public boolean facebookInviteFriends(final String msg, final String to) {
		JniApp.log("Made it into facebookInviteFriends");
		// The dialog is shown on the UI thread. The method returns false at once, and the result
		// comes later through fireFacebookFriendsInvited.
		runOnUiThread(new Runnable() {
            public void run() {
            	showRequestsDialog(msg, to);
            }
         });
    	return false;
	}
	
    /**
     * Initialized at construction, so it is already non-null when onCreate passes it to
     * UiLifecycleHelper, even though it is declared further down.
     */
    private Session.StatusCallback fbSessionCallback = new Session.StatusCallback() {
    	@Override
    	public void call(Session session, SessionState state, Exception exception) {
    		onSessionStateChange(session, state, exception);
    	}
    };

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	JniApp.log("FB onSessionStateChange: " + state.toString());
     	// Acts only when a login is pending and the session has opened. It then clears the pending
     	// action and passes the access token to native code, so a later state change does not
     	// report the login again.
     	if (fbAction == FacebookAction.LOGIN) {
     		if (state.isOpened()) {
     			JniApp.log("FB session is Opened");
     			fbAction = FacebookAction.NONE;
		    	JniApp.fireSuccessfulFacebookLogin(session.getAccessToken());
     		}
     	}
    }
    
    // Largest power of two that keeps both halved dimensions above the requested size
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Example: a 2000x1000 image with a requested 400x200 gives halves 1000x500. The loop
        // doubles to 2 (500>400, 250>200) and then to 4, and stops because 250 is not greater than
        // 400. It returns 4, which decodes to 500x250.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    public String convertRawImg(byte[] rawData, int rawDataLength) {
    	JniApp.log("convertRawImg rawDataLength: " + rawDataLength);
    	
    	BitmapFactory.Options options = new BitmapFactory.Options(); 
    	// The first pass reads only the image bounds without allocating pixels.
    	options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(rawData, 0, rawDataLength, options);
        JniApp.log("convertRawImg outWidth, outHeight: " + options.outWidth + ", " + options.outHeight);
        // The requested size is the image's own bounds, so calculateInSampleSize returns 1 and the
        // image decodes at full size.
        options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeByteArray(rawData, 0, rawDataLength, options);
    	// Data that cannot be decoded yields an empty string.
    	if (bmp == null) return "";
    	
    	JniApp.log("convertRawImg width, height: " + bmp.getWidth() + ", " + bmp.getHeight());
    	JniApp.log("convertRawImg density: " + bmp.getDensity());
    	JniApp.log("convertRawImg rowBytes: " + bmp.getRowBytes());
    	
    	// The buffer holds exactly rowBytes times height bytes of raw pixels. For example, a 2x1
    	// ARGB_8888 bitmap has 8 row bytes and gives an 8-byte buffer.
    	ByteBuffer byteBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
    	bmp.copyPixelsToBuffer(byteBuffer);
    	
    	// The result is "width,height;" followed by the Base64 pixel bytes, for example "2,1;" and
    	// then the encoded 8 bytes.
    	return bmp.getWidth() + "," + bmp.getHeight() + ";" + Base64.encode(byteBuffer.array());
    }

    public String getAdvertisingId() {
        AdvertisingIdClient.Info advertisingIdInfo;
        try {
            // Any Throwable from the lookup yields an empty string instead of an id.
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
        } catch (Throwable ex) {
            JniApp.warn("Error in getAdvertisingId: " + ex);
            return "";
        }
        return advertisingIdInfo.getId();
    }

    public boolean isLimitAdTrackingEnabled() {
        AdvertisingIdClient.Info advertisingIdInfo;
        try {
            // A failed lookup is reported as false.
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
        } catch (Throwable ex) {
            JniApp.warn("Error in isLimitAdTrackingEnabled: " + ex);
            return false;
        }
        return advertisingIdInfo.isLimitAdTrackingEnabled();
    }
    
	// Listeners

	IabHelper.QueryInventoryFinishedListener onReceivedIabv3Inventory = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		 JniApp.log("Query inventory finished.");
		
		 // A failed query returns early, so purchases are never enabled on this path.
		 if (result.isFailure()) {
			 JniApp.warn("Failed to query inventory: " + result);
			 return;
		 }
		
		 JniApp.log("Query inventory was successful.");
		
		/*
		 * Check for items we own. For each purchase, the developer payload
		 * is checked with verifyDeveloperPayloadGooglePlayIabv3().
		 */
		 List<Purchase> allPurchases = inventory.getAllPurchases();
		 // Only in-app items whose payload verifies are consumed. Items that fail either check
		 // stay owned.
		 List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
		 for (Purchase purchase : allPurchases) {
			 if (purchase.isInAppPurchase() && verifyDeveloperPayloadGooglePlayIabv3(purchase)) {
				 purchasesToConsume.add(purchase);
			 }
		 }
		 
		 // Consume ALL IAPs
		 iabHelper.consumeAsync(purchasesToConsume, iabV3ConsumeFinishedListener);
		 
		 // Purchases are enabled before the asynchronous consumption finishes. Each consumed item
		 // is granted later in iabV3ConsumeFinishedListener.
		 JniApp.enableInAppPurchases(true);
	   }
	};

	IabHelper.OnIabPurchaseFinishedListener iabV3PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			   JniApp.log("Purchase finished: " + result + ", purchase: " + purchase);
			
			   // A purchase is granted only after it is consumed. Success here just starts
			   // consumption of in-app items, and other item types are not reported from this
			   // listener.
			   if (result.isSuccess() && verifyDeveloperPayloadGooglePlayIabv3(purchase)) {
				   JniApp.log("IAB v3 Purchase successful.");
			
				/*
				 * In-app purchases are consumed right away.
				 */
				   if (purchase.isInAppPurchase()) {
					   List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
					   purchasesToConsume.add(purchase);
					   iabHelper.consumeAsync(purchasesToConsume, iabV3ConsumeFinishedListener);
				   }
			   } else {
				   JniApp.warn("Error purchasing (" + purchase.getSku() + "): " + result);
				   // A cancellation reports code 1 and any other failure reports code 4.
				   if (result.isCanceled()) {
					   JniApp.reportPurchaseResult(purchase.getSku(), 1);
				   } else {
					   JniApp.reportPurchaseResult(purchase.getSku(), 4);
				   }
			   }
		   }
	};

	IabHelper.OnConsumeMultiFinishedListener iabV3ConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
	   public void onConsumeMultiFinished(List<Purchase> purchases,
	         List<IabResult> results) {
		   // Results are paired with purchases by position, so this relies on both lists having
		   // the same length and order.
		   Iterator<Purchase> purchaseIt = purchases.iterator();
		   for ( IabResult result : results )
		   {
			   Purchase purchase = purchaseIt.next();
			   String sku = purchase.getSku();
			   // A consumed item goes to native code with its original JSON and signature so it
			   // can be granted. A failed consumption reports code 4 for its SKU.
			   if (result.isSuccess()) {
				   // successfully consumed, so we apply the effects of the item in our
				   // game world's logic
				   JniApp.googlePlayInAppPurchaseComplete(purchase.getOriginalJson(), purchase.getSignature());
			   } else {
				   JniApp.reportPurchaseResult(sku, 4);
			   }
		   }

	   }
	};
	
	// /Listeners
		
    /*******************************************************

                    Stub Methods
    
    *******************************************************/
	
	String generateDeveloperPayloadGooglePlayIabv3() { return ""; }
	/**
	 * Both IAB v3 listeners consult this check. While it returns true, every purchase goes on to
	 * consumption.
	 */
	boolean verifyDeveloperPayloadGooglePlayIabv3(Purchase p) { return true; }
}
