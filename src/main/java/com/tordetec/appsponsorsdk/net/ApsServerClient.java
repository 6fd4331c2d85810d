/*
 * Sends a bid-request map to the ad server as a JSON body and keeps the raw reply and facts
 * derived from it in one AdMetadata. load() builds a POST from the map, reads the whole reply,
 * stores it with the elapsed time, then parses the reply's external args into VAST media and voxel
 * tracking fields. isLoaded and isCacheRequired read the state that load leaves behind, and before
 * any load they see the defaults set in the constructor.
 */
package com.tordetec.appsponsorsdk.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tordetec.appsponsorsdk.json.AdMetadataObject;
import com.tordetec.appsponsorsdk.json.ExternalArgsObject;
import com.tordetec.appsponsorsdk.json.JsonResponseFactory;
import com.tordetec.appsponsorsdk.json.ParseException;
import com.tordetec.appsponsorsdk.model.AdMetadata;
import com.tordetec.appsponsorsdk.utils.IOUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ApsServerClient {

    
    private static final String APS_HOSTNAME = "ads.example";
    private static final String APS_AD_PATH = "2/bid";
    /** The setting that points bid requests at another ad server: its full bid URL. */
    public static final String BID_URL_PROPERTY = "tordetec.bid_url";

    private static final String TAG = "TORDETEC." + ApsServerClient.class.getSimpleName();

    private JsonResponseFactory jsonResponseFactory;
    private AdMetadata adMetadata;
    private Activity activity;

    public AdMetadata getAdMetadata() {
        return adMetadata;
    }

    /**
     * Voxel fields start as campaign 0 and empty track URLs and keep these values until a reply
     * provides others.
     */
    public ApsServerClient(Activity activity) {
        this.activity = activity;
        jsonResponseFactory = new JsonResponseFactory();
        adMetadata = new AdMetadata();
        adMetadata.setVoxelCampaignID(0);
        adMetadata.setVoxelStartTrackUrl("");
        adMetadata.setVoxelTrackUrl("");
    }


    /**
     * Parses the stored raw reply again on every call; nothing parsed is kept here.
     */
    public AdMetadataObject getAdMetadataResponse() throws ParseException {
        return jsonResponseFactory.parseCachedResponse(getAdMetadata().getAdResponse());
    }

    /**
     * Network and parse failures propagate to the caller. The reply and timing are stored before
     * the external args are parsed, so a parse failure still leaves isLoaded true for a non-empty
     * reply. The measured time covers connecting, sending and reading the full reply.
     */
    public void load(Map<String, String> requestParams) throws Exception {
        Log.d(TAG, "start to make request");
        String result;
        long startTime = System.currentTimeMillis();
        result = createResponseResult(createServerRequest(requestParams));
        getAdMetadata().setAdResponse(result);
        getAdMetadata().setRequestUsedTime((int) (System.currentTimeMillis() - startTime));
        Log.d(TAG, "connection time : " + getAdMetadata().getRequestUsedTime());
        setupExternalArgs(getAdMetadataResponse().getExternalArgs());
    }


    /**
     * True only for a non-null, non-empty stored reply.
     */
    public boolean isLoaded(){
        return getAdMetadata().getAdResponse() != null && !getAdMetadata().getAdResponse().isEmpty();
    }

    private void setupExternalArgs(String externalArgs) throws ParseException {
    	ExternalArgsObject external = jsonResponseFactory.parseExternalArgs(externalArgs);
        getAdMetadata().setVastMediaFile(external.getVastMediaFile());
        getAdMetadata().setVoxelCampaignID(external.getVoxelCampaignId());
        getAdMetadata().setVoxelTrackUrl(external.getVoxelTrackUrl());
        getAdMetadata().setVoxelStartTrackUrl(external.getVoxelStartTrackUrl());
    }

    /**
     * The system property, when set, replaces the built-in https host and path entirely. Every map
     * value becomes a JSON string, sent as UTF-8 text/plain.
     */
    private HttpPost createServerRequest(Map<String, String> requestParams) {
        String url = System.getProperty(BID_URL_PROPERTY, String.format("https://%s/%s", APS_HOSTNAME, APS_AD_PATH));
        HttpPost request = new HttpPost(url);
        try {
        	JSONObject body = new JSONObject(requestParams);
            request.setEntity(new StringEntity(body.toString(), "text/plain", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return request;
    }


    /**
     * HttpPost only carries the URL and body here; HttpURLConnection does the transfer, and
     * setDoOutput(true) makes it send a POST. getInputStream throws for error statuses, and
     * disconnect runs whether or not that happens.
     */
    private String createResponseResult(HttpPost request) throws Exception {
    	HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.getURI().toURL().openConnection();
            // 10-second connect and read timeouts.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            request.getEntity().writeTo(connection.getOutputStream());
            request.getEntity().writeTo(System.out);
            return IOUtils.toString(connection.getInputStream());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * && binds tighter than ||. A timeout of 0 or less always asks for caching; otherwise caching
     * is needed only when Wi-Fi is off and the last request took at least initTimeout ms. With a
     * 3000 ms timeout and a 3500 ms request, this is true on mobile and false on Wi-Fi.
     */
    public boolean isCacheRequired(int initTimeout) {
        // A missing Wi-Fi NetworkInfo counts the same as Wi-Fi being off.
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return initTimeout <= 0
                || (wifi == null || !wifi.isConnected())
                && getAdMetadata().getRequestUsedTime() >= initTimeout;
    }

}
