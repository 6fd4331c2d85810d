package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects information about the current session.
 *
 * Some device information is collected on construction.  After it is created,
 * you can start timers for items you want to measure the execution time of,
 * and put additional data in.
 */
@TargetApi(4)
public class SessionStats {
	private Map<String, Object> data = new HashMap<String, Object>();
	private Map<String, Long> startTimes = new HashMap<String, Long>();
	private Context context;
	
	
	protected SessionStats(Context applicationContext) {
		context = applicationContext;
		recordDeviceInfo();
	}
	
	protected void startTimerFor(String timerName) {
		// Starting a timer again under the same name overwrites the earlier start time.
		startTimes.put(timerName, System.currentTimeMillis());
	}
	
	protected void finishTimerFor(String timerName) {
		Long t = startTimes.get(timerName);
		// Finishing a timer that was never started is a no-op. The start entry is kept, so a
		// second finish records a longer duration.
		if (t == null) {
			return;
		}
		long duration = System.currentTimeMillis() - t;
		// Durations are in milliseconds and share the key space with put(), so a timer can
		// overwrite a put value with the same name, or the reverse.
		data.put(timerName, duration);
	}
	
	protected void put(String key, Object value) {
		data.put(key, value);
	}
	
	protected void recordDeviceInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		data.put("device_name", getDeviceName());
		try {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) return;
			String val = ni.getTypeName();
			String subtype = ni.getSubtypeName();
			// For example, type "MOBILE" with subtype "LTE" gives "MOBILE [LTE]".
			if (subtype != null && subtype.length() > 0 ) val = val + " [" + subtype + "]" ;
			data.put("connectivity", val);
			if (ni.getType()==ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getSSID() != null) {
					data.put("ssid", wifiInfo.getSSID());
				}
			} else if (ni.getType()==ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// For mobile networks, the "ssid" key holds the carrier name instead.
				data.put("ssid", mgr.getNetworkOperatorName());
			}
		} catch (SecurityException e) {
			// Probably the user doesn't have the perms to access the network state or wifi state.
		}
	}
	
	protected String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids a repeated prefix: manufacturer "X" with model "X 100" gives "X 100", not "X X
	    // 100".
	    if (model.startsWith(manufacturer)) {
	        return model;
	    } else {
	        return manufacturer + " " + model;
	    }
	}
	
	protected Map<String, Object> getStats() {
		// Returns the live map, so later put() and timer calls show up in it.
		return data;
	}
	
}
