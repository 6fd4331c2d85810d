/*
 * Loads a PopupAd for zone "zone-voxel" and waits until the listener has heard "cached" and
 * isReady holds. Presenting it must start PopupAdActivity and send one /win hit with sub4 "3", and
 * a second presentAd must start nothing. Pressing "Play now" in the latest dialog must send a
 * /voxel hit with e=start, and six seconds later one with e=end.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.ember.host.Host;
import com.tordetec.appsponsorsdk.activity.PopupAdActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreamedCampaignAdTest extends AdTestBase {
    @Test
    public void bidWithCampaignIsShownAsVoxelInterstitialAndTracked() throws Exception {
        PopupAd ad = new PopupAd(activity, "zone-voxel");
        ad.setPopupAdListener(listener);
        ad.load();
        awaitHeard("cached");
        Host.settleUntil("voxel connectable", () -> ad.isReady());

        ad.presentAd();
        PopupAdActivity popup = startRequested(PopupAdActivity.class);
        awaitHits("/win", 1);
        assertEquals("3", ads.requests("/win").get(0).param("sub4"));
        ad.presentAd();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Button play = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                b -> "Play now".contentEquals(b.getText()));
        play.performClick();
        Host.settleUntil("voxel start tracked", () -> !ads.requests("/voxel").isEmpty());
        assertEquals("start", ads.requests("/voxel").get(0).param("e"));

        // idleFor moves the main looper's clock six seconds ahead and runs what falls due, so the
        // end hit needs no real wait; settleUntil then polls up to ten seconds for the second
        // /voxel hit.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(6));
        Host.settleUntil("voxel end tracked", () -> ads.requests("/voxel").size() == 2);
        assertEquals("end", ads.requests("/voxel").get(1).param("e"));
    }
}
