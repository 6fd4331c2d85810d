/*
 * Resolves an ad click link and opens it while a blocking progress dialog covers the host
 * activity. onPreExecute shows the dialog. doInBackground resolves the first argument through at
 * most one HTTP redirect and stores the outcome in adUrl. onPostExecute then reads that field on
 * the UI thread, launches a view intent, dismisses the dialog and finishes the activity, whether
 * or not a link was opened.
 */
package com.tordetec.appsponsorsdk.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/* Task in charge of : mark the ad as clicked on the server */
/* Once marked, start the market activity */
public class ReportAdClickedTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "TORDETEC." + ReportAdClickedTask.class.getSimpleName();
    private static final String GOOGLE_MARKET_STRING = "market://";
    private static final String GOOGLE_PLAY_STRING = "https://play.google.com/store/apps/";
    private Activity activity;
    private ProgressDialog adProgress;
    /**
     * Written by postData on the background thread and read in onPostExecute; it stays null when
     * no argument is passed, which skips the launch.
     */
    private String adUrl;

    public ReportAdClickedTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        adProgress = setupAdProgressDialog();
        adProgress.show();
    }

    private ProgressDialog setupAdProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(activity, 0);

        // Not cancelable, so the user cannot close it while the link resolves; onPostExecute is
        // the only place that dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        return progressDialog;
    }

    @Override
    protected String doInBackground(String... params) {

        if (params.length > 0)
            postData(params[0]);

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (adUrl != null)
            startActivity(adUrl);
        adProgress.dismiss();
        this.activity.finish();
    }

    private void startActivity(String url) {

        url = convertLinkForMarket(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The target opens in a new task, because the host activity is finished right after this
        // call in onPostExecute.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity opens the ad's link: " + url);
        }
    }

    private String convertLinkForMarket(String url) {
        if (url.startsWith(GOOGLE_PLAY_STRING)) {
            return url.replace(GOOGLE_PLAY_STRING, GOOGLE_MARKET_STRING);
        }
        return url;
    }

    private void postData(String url) {

        // Links already in the market scheme need no network request; any other link is requested
        // once so its redirect target can be read.
        if (!url.startsWith(GOOGLE_MARKET_STRING)) {
            url = requestUrlString(url);
        }
        adUrl = url;
    }

    /*
     * retrive the real redirect links
     */

    private String requestUrlString(String url) {
        HttpURLConnection connHttp = null;
        // Falls back to the input URL, so a failed request or a non-redirect response returns the
        // link unchanged.
        String returnedUrl = url;
        try {
            URL uri = new URL(url);
            connHttp = (HttpURLConnection) uri.openConnection();
            // Redirects are not followed automatically, so the Location header of the first
            // response can be read here instead.
            connHttp.setInstanceFollowRedirects(false);
            int status = connHttp.getResponseCode();
            // Only 301, 302 and 303 with a Location count, and only one hop is taken; the Location
            // value is returned without further checks.
            boolean redirect = (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER);

            String location = connHttp.getHeaderField("Location");
            if (redirect && location != null)
                returnedUrl = location;
        } catch (IOException e) {
            Log.e(TAG, "Network or server problem occured during ad click: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error occurred occured during ad click: ", e);
        } finally {
            if (connHttp != null) {
                connHttp.disconnect();
            }
        }

        return returnedUrl;
    }

}
