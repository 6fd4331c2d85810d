/*
 * Builds an ad bid request as an HTTPS POST whose body is a flat JSON object of string parameters.
 * serverRequest collects the advertising ID, a random request ID, app and device details, content
 * size in dip, last known location, per-zone session depth, caller-set pairs, time zone and
 * keywords into one Hashtable, then serializes it. Session depth is kept per zone in shared
 * preferences as "seconds,count": increaseSessionDepthCount updates it and serverRequest only
 * reads it. Later puts replace earlier ones with the same key, so the order of the merge steps
 * decides which value wins.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdManager {

	private Context context; //This must be initialized when the object is instantiated.
       
	/** Used for keywords. Must be any String separated by a comma delimiter.*/
	private String keywords = "";

	/** True when requesting interstitials, false for banners. Sent as the "instl" parameter.*/
	private boolean isInterstitial;
	
	/** Flags if this is for testing use. */
	private boolean testMode;

	/** The current latitude of the location of the device. */
	public double locLatitude;
	
	/** The current longitude of the location of the device. */
	public double locLongitude;

	/** Optional app info pairs added to each request. */
	private LinkedList<BasicNameValuePair> appInfoPairs = new LinkedList<BasicNameValuePair>();
	
	/** Optional objects for custom parameters. */
	private LinkedList<BasicNameValuePair> appendParams;

	/**
	 * serverRequest joins this host and MNG_AD_PATH into the https request URL.
	 */
	private static String MNG_HOSTNAME="tordetec-bidder.manage.com";
	private static final String MNG_TEST_HOSTNAME="manage-bidder.dev02.manage.com";

	private static final boolean INTERNAL_TESTING=false;
	/** The host of the TordeTec Ad service. */
	private static final String HOSTNAME = AdManager.MNG_HOSTNAME;
	private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";

	private static String MNG_AD_PATH = "2/bid";
    
	/**
	 * Sent as the sdkv parameter on each request.
	 */
	public static String MNG_SDK_VERSION = "3.0.5";


	/**
	 * Requests are for interstitials until setInterstitialView(false) is called.
	 */
	public AdManager(Context context) {
        this.context = context;
        this.isInterstitial = true;
    }

	public HttpPost serverRequest(final String zoneId) {

		// Hashtable rejects null keys and values, so a null from any source, such as a Build
		// field, would throw NullPointerException at the put.
		Map params = new Hashtable();
		AdvertisingIdClient.Info adInfo=null;
		try {
			// getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread;
			// that is caught below, and the request then goes out without any ad ID fields.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
	    } catch (IOException e) {
	        // Unrecoverable error connecting to Google Play services (e.g.,
	        // the old version of the service doesn't support getting AdvertisingId).
	    } catch (GooglePlayServicesNotAvailableException e) {
	        // Google Play services is not available entirely.
	    } catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}
	    if (adInfo != null) {
		    final String id = adInfo.getId();
		    final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
		    
		    params.put("dpid","gaid:"+id);
		    params.put("dpid.ext",id);
		    
		    // dnt is added only when limit ad tracking is on; otherwise the key is absent rather
		    // than "0".
		    if(isLAT)
		    	params.put("dnt", "1");
	    }
		
		// A fresh random UUID on each call, so every request carries its own ubid.
		params.put("ubid", UUID.randomUUID().toString());
		// Only the zone id is URI-encoded; the other values go into the JSON as they are.
		params.put("zid", Uri.encode(zoneId));	
		params.put("sdkv", MNG_SDK_VERSION);
		
		params.put("make",Build.MANUFACTURER);
        params.put("model", Build.MODEL);		

		params.put("bi", this.context.getPackageName());
		// bn and bdn both take the label resource; an app with no label resource (labelRes 0)
		// sends empty strings for both.
		if(this.context.getApplicationInfo()!=null && this.context.getApplicationInfo().labelRes>0)
			{
				params.put("bn", this.context.getString(context.getApplicationInfo().labelRes));
				params.put("bdn", this.context.getString(context.getApplicationInfo().labelRes));
			}
		else
		{
			params.put("bn", "");
			params.put("bdn", "");
		}
			
    	
        // Size and device pairs go in first, so a caller pair with the same name, such as width,
        // overrides them.
        LinkedList<BasicNameValuePair> sizeComponents = queryStringComponentCurrentSize();
        LinkedList<BasicNameValuePair> deviceComponents = queryStringComponentDeviceInformation();
        
        for (BasicNameValuePair p : sizeComponents) {
          	params.put(p.getName(), p.getValue());
          }
        for (BasicNameValuePair p : deviceComponents) {
          	params.put(p.getName(), p.getValue());
          }
        
        // setLastKnownLocation may append lat and lon to appInfoPairs, so it has to run before the
        // loop below reads that list.
        setLastKnownLocation();
        // appInfoPairs starts empty until setAppInfoPairs is called. Each call appends to it,
        // and because later puts replace earlier ones, the newest entry for each key is sent. The
        // session count is only read here, not increased.
        appInfoPairs.add(new BasicNameValuePair("sd", Integer.toString(getSessionDepthCount(zoneId))));
        
        for (BasicNameValuePair p : appInfoPairs) {
          	params.put(p.getName(), p.getValue());
          }
        
        // appendParams is null until setAppendParameters is called; its pairs are applied after
        // appInfoPairs and so override them.
        if(appendParams!=null)
        {
	        for (BasicNameValuePair p : appendParams) {
	          	params.put(p.getName(), p.getValue());
	          }
        }

        if (this.isTestMode()) {        	
            params.put("test", "1");
        }

		final String urlString = String.format("https://%s/%s", MNG_HOSTNAME, MNG_AD_PATH);

		
		// tz and keywords are put last, so they replace any caller pair with those names.
		BasicNameValuePair qsComponentTz = queryStringComponentTimeZone();
		
		 params.put(qsComponentTz.getName(), qsComponentTz.getValue());	 
		
		BasicNameValuePair qsComponentKeywords = queryStringComponentKeywords();
        if (qsComponentKeywords != null) {
        	params.put(qsComponentKeywords.getName(), qsComponentKeywords.getValue());
        }

		HttpPost theHTTPPost = new HttpPost(urlString);

		// Every value is a String, so the body is a flat object such as {"zid":"abc","instl":"1"}.
		JSONObject holder = new JSONObject(params);

		StringEntity se;
		try {
				// UTF-8 is always supported, so the catch should not run; if it did, the POST
				// would be returned with no body.
				se = new StringEntity(holder.toString(), "text/plain", "UTF-8");
			    theHTTPPost.setEntity(se);
			    
		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		}
		  

		return theHTTPPost;
	}


/**
 * Returns the content area size in dip. The cast means the context must be an Activity, or a
 * ClassCastException is thrown.
 */
@TargetApi(13)
private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize() {
    // Use the measured size of the content view when available.
    // The context is expected to be an Activity.
	View root=((Activity) context).findViewById(android.R.id.content);

    float deviceWidth = root.getMeasuredWidth();
    float deviceHeight = root.getMeasuredHeight();

    // getMeasuredWidth is 0 before the first layout pass, for example during onCreate; the
    // fallback then reports the whole display, not just the content area.
    if (deviceWidth < 1 || deviceHeight < 1) {
        // Content view not measured yet; fall back to the display size.
        WindowManager windowManager = ((Activity) this.context).getWindowManager();
        // Display.getSize exists from API 13 on; older devices read DisplayMetrics instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            deviceWidth = size.x;
            deviceHeight = size.y;

            Log.d("ApSDK", "level 13+ got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));

        } else {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            deviceWidth = metrics.widthPixels;
            deviceHeight = metrics.heightPixels;

            Log.d("ApSDK", "got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));

        }
    }

    // Convert pixels to dip using the display density.
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // For example, 1080 by 1920 px at density 3.0 becomes 360.0 by 640.0.
    deviceWidth /= metrics.density;
    deviceHeight /= metrics.density;

    LinkedList<BasicNameValuePair> qsComponents = new LinkedList<BasicNameValuePair>();
    qsComponents.add(new BasicNameValuePair("width", Float.toString(deviceWidth)));
    qsComponents.add(new BasicNameValuePair("height", Float.toString(deviceHeight)));
 
    return qsComponents;
}

	/**
	 * Splitting and joining on the same comma leaves the text unchanged, except that split drops
	 * trailing empty pieces ("a,b,," gives "a,b"). A string made only of commas splits to an empty
	 * array, so no keywords pair is returned.
	 */
	private BasicNameValuePair queryStringComponentKeywords() {
	    String[] keywordsArray = null;
	    if (keywords != null && !keywords.equals("")) {
	        keywordsArray = keywords.split(",");
	    }
	    if (keywordsArray != null && keywordsArray.length >= 1) {
	        return new BasicNameValuePair("keywords", TextUtils.join(",", keywordsArray));
	    }
	    return null;
	}

	private BasicNameValuePair queryStringComponentTimeZone() {
	    // Pattern "Z" gives the default zone's current offset, such as "-0500"; Locale.US keeps
	    // the digits ASCII.
	    SimpleDateFormat fmt = new SimpleDateFormat("Z",Locale.US);
	    return new BasicNameValuePair("tz", fmt.format(new Date()));
	}

	private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {

	    LinkedList<BasicNameValuePair> qsComponents = new LinkedList<BasicNameValuePair>();

	    // Device OS Brand
	    qsComponents.add(new BasicNameValuePair("os", "Android"));

	    // Device OS Version
	    qsComponents.add(new BasicNameValuePair("osv", Build.VERSION.RELEASE));

	    // Interstitial/Banner
	    qsComponents.add(new BasicNameValuePair("instl", Integer.toString((isInterstitial ? 1 : 0))));

	    // Language
	    qsComponents.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

	    return qsComponents;
	}

	public boolean isTestMode(){
		return testMode;
	}

	public void setTestMode(boolean flag) {
		testMode = flag;
	}

    public void setAppInfoPairs(LinkedList<BasicNameValuePair> sessionObjects) {
    	// This replaces the whole list, dropping the sd, lat and lon pairs that earlier requests
    	// appended.
    	appInfoPairs = new LinkedList<BasicNameValuePair>(sessionObjects);
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
    
    public void setInterstitialView(boolean flag) {
    	isInterstitial = flag;
    }
    
    public void setAppendParameters(LinkedList<BasicNameValuePair> appendParametersObjects) {
    	// The list is copied, so later changes to the argument have no effect; passing null throws
    	// NullPointerException.
    	appendParams = new LinkedList<BasicNameValuePair>(appendParametersObjects);
        
    }
    
    /**
     * The count grows only if the stored time is under 1200 s old, otherwise it restarts at 1. The
     * time is refreshed on every call, so a session lasts as long as calls come less than 20
     * minutes apart. For example, stored "1000,3" at now=1500 gives elapsed 500 and stores
     * "1500,4", returning 4. At now=2300, elapsed is 1300, so it stores "2300,1".
     */
    public int increaseSessionDepthCount(String zoneId) {
    	int rc = 1;
    	long current = System.currentTimeMillis()/1000;
		SharedPreferences shared;
		SharedPreferences.Editor editor;
		shared = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
		editor = shared.edit();
			
		//20 minutes timeout session 
		final int tordetecSessionTimeout = 1200;
			    	
		String value = shared.getString(zoneId, "");
    	if(value.length()>0)
    	{
    		String sessionTime = null;
    		String sessionCount = null;
    		String[] arrayParts = value.split(",");
    		// A value without exactly two parts restarts the count at 1. A non-numeric part throws
    		// NumberFormatException.
    		if(arrayParts.length==2) {    			
    			sessionTime = arrayParts[0];
    			sessionCount = arrayParts[1];				
    			int prevTime=Integer.parseInt(sessionTime);
    			int prevCount=Integer.parseInt(sessionCount);
    			long elapsed=current-prevTime;
    			if(elapsed<tordetecSessionTimeout)
    			{
    				//within same interval increase sd counter
    				rc=prevCount+1;
    			}
    		}
    	}
    	editor.putString(zoneId, String.valueOf(current)+","+rc);
		// commit writes synchronously and blocks until the write finishes.
		editor.commit();
		return rc;
    }
    
    /**
     * Returns the stored count with no timeout check, so an expired session's count is still
     * reported until increaseSessionDepthCount runs. It returns 1 when nothing is stored for the
     * zone.
     */
    private int getSessionDepthCount(String zoneId) {
    	int rc = 1;
		SharedPreferences shared;
		shared = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
		
		String value = shared.getString(zoneId, "");
    	if(value.length()>0)
    	{
    		String sessionTime = null;
    		String sessionCount = null;
    		String[] arrayParts = value.split(",");
    		if(arrayParts.length==2) {    			
    			sessionTime = arrayParts[0];
    			sessionCount = arrayParts[1];
				rc=Integer.parseInt(sessionCount);
    		}

    	}
    	
		return rc;
    }

    private void setLastKnownLocation(){
    	
        Location netLocation = null, gpsLocation = null, lastKnownLocation = null;
		// Cleared on each call so coordinates from an earlier request are not reused when no fix
		// is found now.
		this.locLatitude=0;
		this.locLongitude=0;
		
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
		    // Reads a cached fix only and never requests a new one; a SecurityException is thrown
		    // without location permission.
		    gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		catch (SecurityException se) {
			 Log.d("ApSDK","Failed to retrieve GPS location: access appears to be disabled.");
		}
		catch (IllegalArgumentException iae) {
			 Log.d("ApSDK","Failed to retrieve GPS location: device has no GPS provider.");
		}
		try {
		    netLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		catch (SecurityException se) {
			Log.d("ApSDK","Failed to retrieve network location: access appears to be disabled.");
		}
		catch (IllegalArgumentException iae) {
			Log.d("ApSDK","Failed to retrieve network location: device has no network provider.");
		}
		if ( gpsLocation != null && netLocation != null ) {
		    //prefer the more recent fix
			if(gpsLocation.getTime() > netLocation.getTime())
				lastKnownLocation = gpsLocation;
		    else
				lastKnownLocation = netLocation;
		}
		else if (gpsLocation == null) {
		    if(netLocation == null)
		        lastKnownLocation = null;
		    else
		    	lastKnownLocation = netLocation;
		}
		else {
		    lastKnownLocation = gpsLocation;
		}
		
		
		if (lastKnownLocation!=null){
			locLongitude=lastKnownLocation.getLongitude();
			locLatitude=lastKnownLocation.getLatitude();
		}
		
		// A coordinate of exactly 0 on either axis suppresses both lat and lon.
		if (locLatitude!=0 && locLongitude!=0){
			appInfoPairs.add(new BasicNameValuePair("lat", Double.toString(locLatitude)));
			appInfoPairs.add(new BasicNameValuePair("lon", Double.toString(locLongitude)));
		}
   }
    
}
