/*
 * Gives each ad test a fresh activity after clearing the logged requests of both Host servers and
 * resetting the Voxel SDK. The shared listener turns each PopupAdListener callback into a string
 * in heard. A cache callback off the main looper is recorded as a different text, so waits for
 * "cached" fail on the wrong thread. After each test it waits until the AsyncTask pool is idle
 * before resetting, so no task finishes against the next test's SDK.
 */
package com.tordetec.appsponsorsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.belriza.sdk.VoxelState;
import com.ember.host.AdServer;
import com.ember.host.Host;
import com.ember.host.VoxelServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * An activity that shows ads from the stand-in ad server, as GameActivity does.
 */
public abstract class AdTestBase {
    protected AdServer ads;
    protected VoxelServer voxel;
    protected Activity activity;
    protected final List<String> heard = new CopyOnWriteArrayList<String>();

    protected final PopupAdListener listener = new PopupAdListener() {
        public void popoverDidFailToLoadWithError(Exception e) { heard.add("failed " + e.getMessage()); }
        public void didCacheInterstitial() {
            heard.add(Looper.myLooper() == Looper.getMainLooper() ? "cached" : "cached off the main thread");
        }
        public void willAppear() { heard.add("willAppear"); }
        public void willDisappear(DisappearReason reason) { heard.add("willDisappear " + reason); }
        public void onRewardedAdFinished() { heard.add("rewarded"); }
    };

    @Before
    public void startServers() {
        ads = Host.ads();
        voxel = Host.voxel();
        ads.forgetRequests();
        voxel.forgetRequests();
        VoxelState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.prepareDevice(activity);
    }

    /** Lets the SDKs' tasks end on this test's SDK before it is reset. */
    @After
    public void stopVoxel() {
        // The extra settle runs whatever those tasks posted to the main looper before the state is
        // cleared.
        Host.settleUntil("the SDKs' tasks", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        Host.settle();
        VoxelState.reset();
    }

    protected void awaitHeard(String callback) {
        Host.settleUntil(callback, () -> heard.contains(callback));
    }

    protected void awaitHits(String path, int count) {
        Host.settleUntil(count + " hits on " + path, () -> ads.requests(path).size() >= count);
    }

    protected JSONObject bid(int index) throws Exception {
        // Parses the body of the bid request at that position in the server's /2/bid log.
        return new JSONObject(ads.requests("/2/bid").get(index).body);
    }

    /** Starts, as Android would, the activity that the ad asked for. */
    protected <T extends Activity> T startRequested(Class<T> type) {
        // getNextStartedActivity also removes that intent from the queue, so each call starts the
        // next requested activity.
        return Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
    }
}
