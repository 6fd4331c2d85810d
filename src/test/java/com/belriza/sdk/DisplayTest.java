/*
 * Runs full Voxel interstitial flows in Robolectric against the server from Host.voxel(). Each
 * test shows a campaign by id and drives it with button clicks, touches, back, a stopped activity
 * or the looper clock. It then checks the ordered callbacks in heard, the requests the server
 * logged by path, the lines the VM got for the session token, and the store intent. showCampaign
 * is the usual entry and must come before any button lookup. The tests rely on what each campaign
 * id holds: 101 has a postroll and an install button, 102 has a video preroll, and 103 has a
 * static preroll.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.ember.host.Host;
import com.ember.host.StandInServer;
import com.ember.host.VoxelServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends VoxelTestBase {
    /**
     * Waits until the connection monitor reports connectable before asking for the display, and
     * then waits for onAdDisplayed. That way the latest ShadowDialog is the dialog this call
     * opened; the cast fails if another kind of dialog came up.
     */
    private VoxelAppDialogImpl showCampaign(long id) {
        awaitConnectable();
        assertTrue(VoxelSDK.displayInterstitial(activity, id, listener));
        awaitHeard("displayed");
        return (VoxelAppDialogImpl) ShadowDialog.getLatestDialog();
    }

    @Test
    public void blurredPrerollSessionPostrollAndInstall() {
        VoxelAppDialogImpl dialog = showCampaign(101);
        assertTrue(dialog.isShowing());
        awaitRequests("/app_sessions.json", 1);
        // The session request must carry the server's DATACENTER constant as its datacenter
        // parameter.
        assertEquals(VoxelServer.DATACENTER, server.requests("/app_sessions.json").get(0).param("datacenter"));

        // The preroll's play button starts the session, and the first ad report logged after it
        // must record the user action as click.
        button(dialog, "Play now").performClick();
        awaitHeard("sessionStarted");
        awaitRequests("/ad_server/report", 1);
        StandInServer.Request click = server.requests("/ad_server/report").get(0);
        assertEquals("click", click.param("user_action"));

        // A down and an up 5 ms apart on the GL surface. The VM, found by the session token, must
        // then hold at least two lines, and the first must name touches.
        View surface = Host.find(dialog.getWindow().getDecorView(), GLSurfaceView.class);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 5, MotionEvent.ACTION_UP, 10, 10, 0));
        String token = dialog.getVoxelView().mSessionToken;
        String session = "/app_sessions/" + dialog.getVoxelView().mSessionId;
        Host.settleUntil("touches at the VM", () -> server.vmLines(token).size() >= 2);
        assertTrue(server.vmLines(token).get(0).contains("\"touches\""));

        // Moving the main looper six seconds runs out the session timer, so the session ends as
        // TIMER_FINISHED and the postroll is shown with that reason.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        awaitHeard("postroll TIMER_FINISHED");
        // The listener returns false from onInstallRequested, so the SDK itself starts the store
        // activity checked below, after the ad has closed.
        button(dialog, "Install Cats").performClick();
        awaitHeard("closed");
        Host.settle();

        // The order is exact: sessionFinished comes before postroll, and closed comes before
        // installRequested.
        assertEquals(Arrays.asList("displayed", "sessionStarted", "sessionFinished TIMER_FINISHED",
                "postroll TIMER_FINISHED", "closed", "installRequested"), heard);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.cats", store.getDataString());
        // After the close, the VM must get a close action. The session's update_metric must carry
        // the same token the VM saw, and at least one log_event must be logged.
        Host.settleUntil("close at the VM", () -> server.vmLines(token).toString().contains("\"action\":\"close\""));
        awaitRequests(session + "/update_metric", 1);
        assertEquals(token, server.requests(session + "/update_metric").get(0).param("session_token"));
        assertTrue(server.requests(session + "/log_event").size() > 0);
    }

    @Test
    public void videoPrerollPlaysThenSessionStartsAndBackCloses() {
        VoxelAppDialogImpl dialog = showCampaign(102);
        awaitCached("campaign_102_video_preroll_img");
        Host.settle();
        // No session is opened while the video preroll plays; the session request only comes after
        // the play button below.
        assertTrue(server.requests("/app_sessions.json").isEmpty());
        // Reads the private mPlayerEngine by reflection. Stopping the video and starting it again
        // with the campaign's video_preroll creative must leave it playing.
        PlayerEngine engine = ReflectionHelpers.getField(dialog.getVoxelView(), "mPlayerEngine");
        assertTrue(engine.isVideoPlaying());
        CampaignInfo campaign = VoxelSDK.getAdManager().getCampaignById(102);
        dialog.getVoxelView().stopVideo();
        dialog.getVoxelView().startVideo(campaign, campaign.getCreativeByType("video_preroll"));
        Host.settle();
        assertTrue(engine.isVideoPlaying());

        button(dialog, "Play Dogs Run").performClick();
        awaitHeard("sessionStarted");
        awaitRequests("/app_sessions.json", 1);
        // The load_time in the first ad report must parse as a number above zero.
        assertTrue(Long.parseLong(server.requests("/ad_server/report").get(0).param("load_time")) > 0);

        // Back during a session finishes it as USER_CLOSED, before the closed callback.
        dialog.onBackPressed();
        awaitHeard("closed");
        assertEquals(Arrays.asList("displayed", "sessionStarted", "sessionFinished USER_CLOSED", "closed"), heard);
    }

    @Test
    public void staticPrerollShowsCachedCreativeAndPlayOpensStore() throws Exception {
        // The campaign is fetched with prepare and its image awaited before display, since the
        // last step below shows display failing without that file.
        awaitConnectable();
        prepare(103);
        awaitCached("campaign_103_phone_portrait_img");

        assertTrue(VoxelSDK.displayInterstitial(activity, 103, listener));
        awaitHeard("displayed");
        Dialog preroll = ShadowDialog.getLatestDialog();
        assertTrue(preroll instanceof VoxelStaticPreroll);
        // Play on the static preroll asks for the install and closes at once, with no session. The
        // ad report that follows has type static.
        button(preroll, "Play").performClick();

        assertEquals(Arrays.asList("displayed", "installRequested", "closed"), heard);
        assertEquals("market://details?id=com.example.birds", shadowOf(activity).getNextStartedActivity().getDataString());
        awaitRequests("/ad_server/report", 1);
        assertEquals("static", server.requests("/ad_server/report").get(0).param("type"));

        // An .incomplete file beside the creative marks an unfinished download, so display fails
        // even though the creative file itself exists.
        heard.clear();
        File creative = new File(activity.getCacheDir(), "vxl_assets/campaign_103_phone_portrait_img");
        File incomplete = new File(creative.getPath() + ".incomplete");
        assertTrue(incomplete.createNewFile());
        assertTrue(VoxelSDK.displayInterstitial(activity, 103, listener));
        awaitHeard("displayFailed");
        assertTrue(creative.exists());
        // Once the marker is gone the same file shows again. Back closes it so the next display
        // can start.
        incomplete.delete();
        heard.clear();
        assertTrue(VoxelSDK.displayInterstitial(activity, 103, listener));
        awaitHeard("displayed");
        ShadowDialog.getLatestDialog().onBackPressed();

        heard.clear();
        // Deleting the creative makes display fail as well.
        creative.delete();
        assertTrue(VoxelSDK.displayInterstitial(activity, 103, listener));
        awaitHeard("displayFailed");
    }

    @Test
    public void aSessionWithoutPostrollEndsAtItsTimerWithoutOpeningTheStore() {
        // Here no postroll follows the timer. After six seconds the ad closes straight after
        // sessionFinished, and no activity is started.
        VoxelAppDialogImpl dialog = showCampaign(102);
        button(dialog, "Play Dogs Run").performClick();
        awaitHeard("sessionStarted");
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        awaitHeard("closed");
        Host.settle();
        assertEquals(Arrays.asList("displayed", "sessionStarted", "sessionFinished TIMER_FINISHED", "closed"), heard);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void overlaysKeepTheirControlsThroughAnimatedTransitions() {
        // Hides the dismiss control with animation and then shows it again, one second of looper
        // time each. The button's parent must end up visible, so the end of the hide animation
        // must not undo the later show.
        VoxelAppDialogImpl dialog = showCampaign(101);
        View decor = dialog.getWindow().getDecorView();
        PrerollOverlayView preroll = Host.find(decor, PrerollOverlayView.class);
        preroll.setDismissVisible(false, true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        preroll.setDismissVisible(true, true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, ((View) preroll.getButtonDismiss().getParent()).getVisibility());

        button(dialog, "Play now").performClick();
        awaitHeard("sessionStarted");
        // The same holds for the interstitial view: interstitial mode with animation, then full
        // screen mode, must leave the progress text's parent visible.
        VoxelInterstitialView view = Host.find(decor, VoxelInterstitialView.class);
        view.setInterstitialMode(true, true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        view.setFullScreenMode(true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, ((View) view.getProgressText().getParent()).getVisibility());

        // Building a postroll overlay for campaign 101 with a null argument and 0 must not throw.
        new PostrollOverlayView(activity, VoxelSDK.getAdManager().getCampaignById(101), null, false, 0);
    }

    @Test
    public void aConnectionTimesOutAfterTheCallersTimeoutAndStatsNameTheDeviceOffline() throws Exception {
        // A thread-safe list collects the codes passed to onSessionFailed.
        List<Integer> failures = new CopyOnWriteArrayList<Integer>();
        PlayerEngine engine = new PlayerEngine(activity.getCacheDir().toString());
        engine.addSessionListener(new SessionListener() {
            public void onVideoStarted() { }
            public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) { }
            public void onSessionFailed(int code, String message) { failures.add(code); }
            public void onSessionFinished(long durationMillis) { }
        });
        // Port 0 lets the OS pick a free port. The socket is never accepted from or written to, so
        // a connectToVM with 500, shorter than the second the looper is moved, must fail exactly
        // once with TIMEOUT's ordinal.
        try (ServerSocket silent = new ServerSocket(0)) {
            engine.connectToVM("127.0.0.1", silent.getLocalPort(), "token", 500);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(Arrays.asList(PlayerEngine.ErrorCode.TIMEOUT.ordinal()), failures);
            engine.stop();
        }

        // With no active network, the stats must still carry device_name, equal to getDeviceName.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SessionStats stats = new SessionStats(activity);
        assertEquals(stats.getDeviceName(), stats.getStats().get("device_name"));
    }

    @Test
    public void stoppingTheActivityClosesTheSessionAsBackgrounded() {
        VoxelAppDialogImpl dialog = showCampaign(102);
        button(dialog, "Play Dogs Run").performClick();
        awaitHeard("sessionStarted");

        // VoxelSDK.onStop on the host activity ends the running session as USER_CLOSED. The wait
        // takes any metrics update with a close_method, so a wrong value fails the assertion below
        // instead of stalling the wait.
        VoxelSDK.onStop(activity);
        awaitHeard("closed");
        assertEquals(Arrays.asList("displayed", "sessionStarted", "sessionFinished USER_CLOSED", "closed"), heard);
        String metrics = "/app_sessions/" + dialog.getVoxelView().mSessionId + "/update_metric";
        Host.settleUntil("metrics", () -> server.requests(metrics).stream().anyMatch(r -> r.param("close_method") != null));
        assertTrue(server.requests(metrics).stream().anyMatch(r -> "backgrounded".equals(r.param("close_method"))));
    }
}
