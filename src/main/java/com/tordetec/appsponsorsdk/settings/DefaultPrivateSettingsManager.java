/*
 * Keeps internal values in a dedicated preferences file: a check time, a latency, and a per-zone
 * session depth stored as "seconds,count". increaseSessionDepthCount reads a zone's string, bumps
 * or resets the count and writes it back, while getSessionDepthCount only reads it. Each write
 * uses commit, so it is persisted synchronously.
 */
package com.tordetec.appsponsorsdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

class DefaultPrivateSettingsManager extends AbstractAndroidPrefSettingsManager implements PrivateSettingsManager {

	private static final String APS_PREFERENCE_NAME = "com.tordetec.appsponsorsdk.private";

	private static final String APS_KEY_CHECK_TIME = "check_time";
	private static final String APS_KEY_LATENCY = "latency";

	public DefaultPrivateSettingsManager(Context context) {
		super(context, APS_PREFERENCE_NAME);
	}

	@Override
	public void setCheckTime(long timestamp) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(APS_KEY_CHECK_TIME, timestamp);
		editor.commit();
	}

	@Override
	public long getCheckTime() {
		// Both long values default to 0 when never stored.
		return getPreferences().getLong(APS_KEY_CHECK_TIME, 0);
	}

	@Override
	public void setLatency(long latency) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(APS_KEY_LATENCY, latency);
		editor.commit();
	}

	@Override
	public long getLatency() {
		return getPreferences().getLong(APS_KEY_LATENCY, 0L);
	}

	public void setZoneData(String zone, String json) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(zone, json);
		editor.commit();
	}
	
     public String getZoneData(String zone){
    	// Zone names serve directly as keys in the same file as the fixed keys; an unknown zone
    	// yields an empty string.
    	return getPreferences().getString(zone, "");
	 }
		

	@Override
	public int getSessionDepthCount(String zone) {

		String previousTimeStampAndCount = getZoneData(zone);

		// A missing or malformed entry counts as depth 1.
		if (previousTimeStampAndCount.isEmpty()) {

			return 1;

		} else {

			String[] parts = previousTimeStampAndCount.split(",");

			if (parts.length != 2)

				return 1;

			return Integer.parseInt(parts[1]);

		}
	}

	@Override
	public int increaseSessionDepthCount(String zone) {
		long timeStamp = System.currentTimeMillis() / 1000;
		
		String previousTimeStampAndCount = getZoneData(zone);
		
		int sessionDepth = 1;

		if (previousTimeStampAndCount.length() > 0) {
			String[] parts = previousTimeStampAndCount.split(",");
			if (parts.length == 2) {
				
				int previousTimeStamp = Integer.parseInt(parts[0]);
				sessionDepth = Integer.parseInt(parts[1]);  
				
				// A call within 1200 seconds of the previous one extends the session. For example,
				// stored "1000,3" at time 1500 gives 4 and stores "1500,4", while at time 2300 the
				// gap of 1300 resets the count to 1.
				if ((timeStamp - previousTimeStamp) < 1200) {

					sessionDepth += 1;
				} else {

					sessionDepth = 1;
				}
			}
		}

		setZoneData(zone, String.valueOf(timeStamp) + "," + sessionDepth);

		return sessionDepth;

	}

}
