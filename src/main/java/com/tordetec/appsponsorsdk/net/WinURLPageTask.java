/*
 * Requests the first URL argument in the background and yields its response body, which
 * onPostExecute only logs. A null or empty URL, a non-200 status or a failure all yield the
 * placeholder message instead of a body.
 */
package com.tordetec.appsponsorsdk.net;

import android.os.AsyncTask;
import android.util.Log;

import com.tordetec.appsponsorsdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* Task in charge of : sending a request to the win url */
/* and reading the response body */

public class WinURLPageTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "TORDETEC." + WinURLPageTask.class.getSimpleName();

    @Override
    protected String doInBackground(String... urls) {
        // Returned as-is on every path that reads no body, so callers cannot tell those cases
        // apart by value.
        String repBody = "Win url response body not found";
        String winUrlString = urls[0];
        InputStream in = null;
        HttpURLConnection connHttp = null;

        if (winUrlString != null) {

            try {
                if (winUrlString.isEmpty()) {
                    return repBody;
                }
                URL uri = new URL(winUrlString);
                connHttp = (HttpURLConnection) uri.openConnection();
                connHttp.connect();
                // Only a 200 response has its body read; any other status keeps the placeholder,
                // which is still logged below.
                if (connHttp.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = connHttp.getInputStream();
                    repBody = IOUtils.toString(in);
                }

                Log.i(TAG, "win url RESPONSE: " + repBody);

            } catch (IOException e) {
                Log.e(TAG, String.format("IOException ocurred while executing request with url '%s'", winUrlString), e);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error ocurred while executing request with url: ", e);
            } finally {
                // The stream is closed before the connection is disconnected; in stays null when
                // no body was read.
                IOUtils.closeQuietly(in);
                if (connHttp != null) {
                    connHttp.disconnect();
                }
            }
        }

        return repBody;
    }

    @Override
    protected void onPostExecute(String msg) {
        Log.i(TAG, "Win_url sent result: " + msg);
    }

}
