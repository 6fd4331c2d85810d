/*
 * Times the download of a small file to decide whether the connection is fast enough for video,
 * storing the result in private settings and reusing it for half an hour. As a Handler it runs a
 * repeating schedule: startCheckInterval posts message 0 ten minutes ahead, and handleMessage
 * reruns the check and reposts while the PopupAd given to setPopupAd is still reachable. release
 * removes pending messages and drops the PopupAd, which ends the cycle. checkVideoLatency either
 * reuses a fresh stored latency or starts a background download, and either way notifies the
 * listener when precache is true.
 */
package com.tordetec.appsponsorsdk.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.settings.PrivateSettingsManager;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class LatencyCheckHandler extends Handler {

	private static final String TAG = "TORDETEC."
			+ LatencyCheckHandler.class.getSimpleName();
	private static final String APS_CHECK_LATENCY_URL = "http://cdn.example/js/nl/nl_5k.jpg";
	/** The setting that points the latency check at another file. */
	public static final String LATENCY_URL_PROPERTY = "tordetec.latency_check_url";
	private static final int APS_LATENCY_CHECK_TIMEOUT = 2000;
	/**
	 * 30 minutes, that is 1,800,000 ms.
	 */
	private static final long APS_HALF_HOUR = 30 * 60 * 1000;
	/**
	 * A latency under 200 ms counts as fast enough: 150 ms passes, 200 ms does not.
	 */
	private static final int APS_LATENCY_TIME_LIMITATION = 200;

	private final AdCacheListener listener;
	private Activity activity;
	/**
	 * false until a check finishes under the limit; a failed download sets it back to false.
	 */
	private boolean isVideoLatencyCheckOkay = false;

	private boolean isPrecache;

	private WeakReference<PopupAd> popupAdRef;

	/**
	 * 10 minutes, that is 600,000 ms between scheduled checks.
	 */
	private static final int APS_CHECK_INTERVAL_MILLISEC = 10 * 60 * 1000;

	public LatencyCheckHandler(Activity activity, AdCacheListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void startCheckInterval() {
		sendEmptyMessageDelayed(0, APS_CHECK_INTERVAL_MILLISEC);
	}

	public boolean isVideoLatencyCheckOkay() {
		return isVideoLatencyCheckOkay;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// Without a reachable PopupAd nothing is reposted, so setPopupAd must be called before the
		// first message arrives or the cycle stops after it.
		if (popupAdRef != null && popupAdRef.get() != null) {
			checkVideoLatency(isPrecache);
			startCheckInterval();
		}
	}

	public void setPopupAd(PopupAd popupAdRef) {
		this.popupAdRef = new WeakReference<PopupAd>(popupAdRef);
	}

	public void setPrecache(boolean precache) {
		isPrecache = precache;
	}

	/**
	 * Removes every queued message with what 0, not only the next one.
	 */
	public void release() {
		removeMessages(0);
		popupAdRef = null;
	}

	/**
	 * A stored check time of 0 means no check has been recorded. With a check 20 minutes old and a
	 * stored 150 ms latency the flag becomes true without any network use; at 40 minutes a new
	 * download starts. The listener runs at once in the reuse path, but only after the download in
	 * the other.
	 */
	public void checkVideoLatency(boolean precache) {

		long checkTime = SettingsManagerFactory.getPrivateSettingsManager(
				activity).getCheckTime();
		long currentTimeMillis = System.currentTimeMillis();
		if (checkTime == 0 || currentTimeMillis - checkTime > APS_HALF_HOUR) {
			new LatencyCheckAsyncTask().execute(precache);
		} else {
			isVideoLatencyCheckOkay = SettingsManagerFactory
					.getPrivateSettingsManager(activity).getLatency() < APS_LATENCY_TIME_LIMITATION;
			if (precache) {
				listener.adHasBeenCached();
			}
		}

	}

	private class LatencyCheckAsyncTask extends
			AsyncTask<Boolean, Integer, String> {

		/**
		 * Shadows the outer isPrecache; set from the execute argument so onPostExecute knows
		 * whether to notify the listener.
		 */
		private boolean isPrecache = false;

		@Override
		protected String doInBackground(Boolean... params) {
			// Timing starts before connecting, so the measurement includes connection setup,
			// server wait and the full body download.
			long startTime = System.currentTimeMillis();
			isPrecache = params[0];

			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(System.getProperty(LATENCY_URL_PROPERTY, APS_CHECK_LATENCY_URL));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(APS_LATENCY_CHECK_TIMEOUT);
				conn.setReadTimeout(APS_LATENCY_CHECK_TIMEOUT);
				conn.connect();

				// On a non-200 status nothing is recorded and the flag keeps its previous value;
				// the check time is not updated, so the next call downloads again.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					setupLatency(startTime, is);
				}
			} catch (Exception e) {
				// Failures also leave the stored check time unchanged, so the next call retries
				// the download.
				Log.e(TAG, "Latency check was not succesful:", e);
				isVideoLatencyCheckOkay = false;
			} finally {
				IOUtils.closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// Notifies even when the check failed, so the listener learns that checking ended, not
			// that it passed.
			if (isPrecache) {
				listener.adHasBeenCached();
			}
		}
	}

	public static interface AdCacheListener {
		void adHasBeenCached();
	}

	private void setupLatency(long startTime, InputStream is)
			throws IOException {
		// Reads and discards the body in 32 KB chunks so the timing covers the whole download.
		byte[] buf = new byte[32 * 1024];
		while (is.read(buf) != -1) {
			// read and discard the whole response to measure the download time
		}
		long usedTime = System.currentTimeMillis() - startTime;
		Log.i(TAG, "pre_cache  checkVideoLatency: " + usedTime);
		isVideoLatencyCheckOkay = usedTime < APS_LATENCY_TIME_LIMITATION;
		PrivateSettingsManager privateSettingsManager = SettingsManagerFactory
				.getPrivateSettingsManager(activity);
		// Stamped after the read completes, so the half-hour reuse window counts from the end of
		// the download.
		privateSettingsManager.setCheckTime(System.currentTimeMillis());
		privateSettingsManager.setLatency(usedTime);
	}

	/**
	 * Returns 0 when nothing was stored or either stored value is not positive; a stored latency
	 * of 150 with a valid check time returns 150, regardless of its age.
	 */
	public long getLatencyTime() {

		PrivateSettingsManager privateSettingsManager = SettingsManagerFactory
				.getPrivateSettingsManager(activity);
		long checkTime = privateSettingsManager.getCheckTime();
		long checkLatency = privateSettingsManager.getLatency();

		if (checkLatency <= 0 || checkTime <= 0) {
			return 0;
		}
		return checkLatency;
	}
}
