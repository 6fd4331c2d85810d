/*
 * Sends one request to the first URL argument in the background and discards the response. A URL
 * that fails validation is skipped without any connection, and any exception is only logged.
 */
package com.tordetec.appsponsorsdk.net;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/* Sends a request to the given report url, ignoring the response */
public class ReportAdProgressTask extends AsyncTask<String, Integer, Void> {

    private static final String TAG = "TORDETEC." + ReportAdProgressTask.class.getSimpleName();

    @Override
    protected Void doInBackground(String... urls) {
        HttpURLConnection connHttp = null;
        String reportUrl = urls[0];

        try {
            if (!URLUtil.isValidUrl(reportUrl)) {
                return null;
            }

            URL uri = new URL(reportUrl);
            connHttp = (HttpURLConnection) uri.openConnection();
            connHttp.connect();
            // Reading the status code makes the request complete; the value itself is not used.
            connHttp.getResponseCode();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error ocurred: ", e);
        } finally {
            if (connHttp != null) {
                connHttp.disconnect();
            }
        }

        return null;
    }

}
