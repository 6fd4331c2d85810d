package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.VideoView;

import com.ember.host.Host;
import com.ember.host.VideoPlayback;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest extends AdTestBase {
    @Test
    public void videoIsCachedPlayedTrackedAndRewarded() throws Exception {
        RewardedAd ad = new RewardedAd(activity, "zone-video", "player-7");
        ad.setPopupAdListener(listener);
        ad.load();
        awaitHeard("cached");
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

        assertEquals(100, ad.rewardedAdStatus());
        assertTrue(heard.contains("rewarded"));
        assertEquals("video", ads.requests("/win").get(0).param("ad"));
        assertEquals("[25, 50, end]", ads.requests("/track").stream().map(r -> r.param("p")).sorted().toList().toString());
    }
}
