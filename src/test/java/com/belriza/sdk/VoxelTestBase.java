/*
 * Gives each Voxel test a fresh activity and an SDK initialized with the token and secret of the
 * server from Host.voxel(). The listener records callbacks as strings in heard so tests can
 * compare their exact order. startSdk enables the server, offers test machines, forgets earlier
 * requests and resets SDK state before it builds the activity, so no request or dialog carries
 * over between tests; stopSdk resets again. The await helpers each wrap Host.settleUntil with a
 * label naming what is awaited.
 */
package com.belriza.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.ember.host.Host;
import com.ember.host.VoxelServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the SDK against the stand-in Voxel server, as the ad SDK does, in a fresh activity.
 */
public abstract class VoxelTestBase {
    protected VoxelServer server;
    protected Activity activity;
    /**
     * Copy-on-write, so callbacks added from any thread can be read by the waits, and insertion
     * order is kept for the exact-sequence checks.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<String>();

    /** Records each callback; an install request is left to the SDK, which opens the store. */
    protected final VoxelAppDialog.AdListener listener = new VoxelAppDialog.AdListener() {
        public void onSessionStarted(CampaignBasicInfo c) { heard.add("sessionStarted"); }
        public boolean onInstallRequested(CampaignBasicInfo c) { heard.add("installRequested"); return false; }
        // The finish reason is added to the text, giving for example "postroll TIMER_FINISHED".
        public void onPostrollDisplayed(CampaignBasicInfo c, VoxelAppDialog.FinishReason r, long t) { heard.add("postroll " + r); }
        public void onTimerElapsed(CampaignBasicInfo c, long e, long r) { }
        public void onSessionFinished(CampaignBasicInfo c, VoxelAppDialog.FinishReason r, long t) { heard.add("sessionFinished " + r); }
        public void onAdClosed(CampaignBasicInfo c) { heard.add("closed"); }
        public void onAdDisplayed(CampaignBasicInfo c) { heard.add("displayed"); }
        public void onDisplayFailed(CampaignBasicInfo c) { heard.add("displayFailed"); }
    };

    @Before
    public void startSdk() {
        server = Host.voxel();
        server.enabled = true;
        server.offerTestMachines = true;
        // Logged requests are cleared and the SDK reset before the activity is built, so
        // prepareDevice and initialize run against clean state.
        server.forgetRequests();
        VoxelState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.prepareDevice(activity);
        VoxelSDK.initialize(activity, server.getToken(), server.getSecret());
    }

    @After
    public void stopSdk() {
        VoxelState.reset();
    }

    protected void awaitConnectable() {
        Host.settleUntil("connectable", () -> VoxelSDK.getConnectionMonitor().isConnectable());
    }

    protected void awaitRequests(String path, int count) {
        Host.settleUntil(count + " requests to " + path, () -> server.requests(path).size() >= count);
    }

    protected void awaitHeard(String callback) {
        Host.settleUntil(callback, () -> heard.contains(callback));
    }

    /** Waits until the asset's download has finished. */
    protected void awaitCached(String assetKey) {
        // An asset counts as downloaded only when its file exists under vxl_assets in the cache
        // dir and its .incomplete sibling is gone.
        File file = new File(activity.getCacheDir(), "vxl_assets/" + assetKey);
        File incomplete = new File(file.getPath() + ".incomplete");
        Host.settleUntil(assetKey + " cached", () -> file.exists() && !incomplete.exists());
    }

    /**
     * Fetches through prepareCampaign and waits until onAdFetched hands over the campaign; the
     * one-element array carries it out of the anonymous listener. onFetchFailed does nothing, so a
     * failed fetch never satisfies the wait.
     */
    protected CampaignInfo prepare(long campaignId) {
        final CampaignInfo[] fetched = new CampaignInfo[1];
        VoxelSDK.prepareCampaign(campaignId, new VoxelSDK.AdFetchListener() {
            public void onAdFetched(CampaignInfo campaign) { fetched[0] = campaign; }
            public void onFetchFailed(long id) { }
        });
        Host.settleUntil("campaign " + campaignId, () -> fetched[0] != null);
        return fetched[0];
    }

    /** @return the showing dialog's button with this text */
    protected static Button button(Dialog dialog, String text) {
        // contentEquals compares the button's CharSequence text with the string, so it matches
        // even when the text is not a String.
        return Host.find(dialog.getWindow().getDecorView(), Button.class, b -> text.contentEquals(b.getText()));
    }
}
