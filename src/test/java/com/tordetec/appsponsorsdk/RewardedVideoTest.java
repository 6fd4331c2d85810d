/*
 * Tests RewardedAd. A load downloads and caches the video file once, a present asks for
 * VideoAdActivity, and VideoPlayback from Host drives the VideoView. The first test plays 3000
 * through and expects tracking hits, a full reward status and the rewarded callback. The second
 * prepares the video twice around a pause and resume and expects one win. It then raises a player
 * error and checks that back still closes and that destroy leaves no position updates pending.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.VideoView;

import com.ember.host.Host;
import com.ember.host.VideoPlayback;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest extends AdTestBase {
    @Test
    public void videoIsCachedPlayedTrackedAndRewarded() throws Exception {
        RewardedAd ad = new RewardedAd(activity, "zone-video", "player-7");
        ad.setPopupAdListener(listener);
        ad.load();
        awaitHeard("cached");
        // The video file must be downloaded exactly once during the load.
        assertEquals(1, ads.requests("/files/preroll.mp4").size());
        assertEquals("player-7", bid(0).getString("pub_uid"));
        assertEquals("2", bid(0).getString("zone_type"));
        assertTrue(ad.isReady());

        ad.presentAd();
        VideoAdActivity player = startRequested(VideoAdActivity.class);
        Host.settle();
        VideoView video = Host.find(player.getWindow().getDecorView(), VideoView.class);
        VideoPlayback.play(video, 3000);
        awaitHits("/track", 3);

        // A full playback sets rewardedAdStatus to 100.
        assertEquals(100, ad.rewardedAdStatus());
        assertTrue(heard.contains("rewarded"));
        assertEquals("video", ads.requests("/win").get(0).param("ad"));
        // The values are sorted as strings, so digits come before letters and end follows 50.
        assertEquals("[25, 50, end]", ads.requests("/track").stream().map(r -> r.param("p")).sorted().toList().toString());
    }

    @Test
    public void aVideoPreparedAgainReportsItsStartOnceAndOneThatFailsCanBeClosed() {
        RewardedAd ad = new RewardedAd(activity, "zone-video", "player-7");
        ad.setPopupAdListener(listener);
        ad.load();
        awaitHeard("cached");
        ad.presentAd();
        ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Host.settle();
        VideoView video = Host.find(controller.get().getWindow().getDecorView(), VideoView.class);
        VideoPlayback.prepare(video, 3000);
        // The pause and resume make the video prepare again, yet only one /win may be logged.
        controller.pause().resume();
        MediaPlayer player = VideoPlayback.prepare(video, 3000);
        awaitHits("/win", 1);
        Host.settle();
        assertEquals(1, ads.requests("/win").size());

        // After a playback error, back must still finish the activity.
        shadowOf(video).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Reads the private handler and runnable by reflection; once the activity is destroyed, no
        // updateCurrentPosition callback may be left queued.
        Handler handler = ReflectionHelpers.getField(controller.get(), "videoAdHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(controller.get(), "updateCurrentPosition")));
    }
}
