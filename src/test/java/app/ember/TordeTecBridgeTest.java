/*
 * Checks the TordeTec bridge in MainActivity, which caches, shows and completes interstitial and
 * rewarded ads. Each ad passes through the same steps: Host.settleUntil waits for a cached or
 * ready state, the activity starts an ad activity, and the test builds that activity from the
 * started intent and interacts with it. Completion and reward are then checked through lines
 * logged under "JniApp".
 */
package app.ember;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.belriza.sdk.PrerollOverlayView;
import com.ember.host.Host;
import com.ember.host.VideoPlayback;
import com.tordetec.appsponsorsdk.activity.PopupAdActivity;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TordeTecBridgeTest extends ShellTest {
    @Test
    public void interstitialAndRewardedAdsReachTheGameCore() {
        // The interstitial zone is cached with no queue call, so the wait that follows relies on
        // caching that begins at launch.
        setKey("use_tordetec_google_play", "true");
        setKey("tordetec_zone_id", "zone-html");
        setKey("tordetec_zone_id_rewarded", "zone-video");
        launch();
        Host.settleUntil("interstitial cached", () -> logged("JniApp").contains("onTordeTecAdCached(zone-html, false)"));
        assertTrue(activity.isTordeTecInterstitialReady());

        activity.showTordeTecInterstitial();
        // The ad activity is built from the intent the main activity started, so its views exist
        // and can be clicked. Clicking the view with id 259 leads to onTordeTecAdComplete and
        // clears readiness.
        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        popup.findViewById(259).performClick();
        assertLogged("JniApp", "onTordeTecAdComplete(zone-html, false)");
        assertFalse(activity.isTordeTecInterstitialReady());

        // Rewarded ads need an explicit queue call with a user id before they become ready.
        activity.queueTordeTecRewarded("player-1");
        Host.settleUntil("rewarded cached", () -> logged("JniApp").contains("onTordeTecAdCached(zone-video, false)"));
        assertTrue(activity.isTordeTecRewardedReady());
        activity.showTordeTecRewarded();
        VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        // Playing the video view for 3000 ms and then pressing back must report completion with
        // false.
        VideoPlayback.play(Host.find(video.getWindow().getDecorView(), VideoView.class), 3000);
        video.onBackPressed();
        assertLogged("JniApp", "onTordeTecAdComplete(zone-video, false)");
    }

    @Test
    public void rewardedStreamedCampaignGivesTheRewardOnceItsTimerHasRunOut() {
        setKey("use_tordetec_google_play", "true");
        setKey("tordetec_zone_id_rewarded", "zone-voxel-rewarded");
        // Here only the rewarded zone is configured, so this test follows the rewarded path alone.
        launch();
        activity.queueTordeTecRewarded("player-1");
        Host.settleUntil("campaign 105 can run", activity::isTordeTecRewardedReady);
        activity.showTordeTecRewarded();
        Robolectric.buildActivity(PopupAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        Host.settleUntil("campaign shown", () -> ShadowDialog.getLatestDialog() != null);
        // Clicking PrerollOverlayView in the campaign's dialog starts the session, which shows up
        // as requests to "/voxel".
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), PrerollOverlayView.class).performClick();
        Host.settleUntil("session started", () -> !Host.ads().requests("/voxel").isEmpty());
        // The reward must not be given when the session starts; it is given only after the timer.
        assertFalse(logged("JniApp").contains("TordeTec Rewarded: onRewardedAdFinished"));

        // Advances the main looper's clock by four seconds, running the delayed tasks that fall
        // due. Only after this may the reward line appear.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(4));
        Host.settleUntil("reward given", () -> logged("JniApp").contains("TordeTec Rewarded: onRewardedAdFinished"));
    }
}
