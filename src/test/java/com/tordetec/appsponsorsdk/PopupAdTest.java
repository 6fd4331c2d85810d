/*
 * Shows PopupAd end to end. An ad is loaded until the cached callback, presented, and its
 * PopupAdActivity started from the intent the ad asked for. Tests close it by button, by back or
 * by a tapped link, then check heard, the /win, /click and /2/bid hits, and the store intent.
 * ReportAdClickedTask is also run directly: it must finish its activity whether it opens a link,
 * has no link, or finds no activity to open it.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ember.host.Host;
import com.tordetec.appsponsorsdk.activity.PopupAdActivity;
import com.tordetec.appsponsorsdk.net.ReportAdClickedTask;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest extends AdTestBase {
    /**
     * Waits for "cached", which the listener only records when the callback runs on the main
     * looper.
     */
    private PopupAd loadedAd(String zone) {
        PopupAd ad = new PopupAd(activity, zone);
        ad.setPopupAdListener(listener);
        ad.load();
        awaitHeard("cached");
        return ad;
    }

    @Test
    public void htmlAdLoadsShowsAndClosesThenLoadsAgain() throws Exception {
        PopupAd ad = loadedAd("zone-html");
        awaitHits("/latency.jpg", 1);
        assertTrue(ad.isReady());
        assertEquals("zone-html", bid(0).getString("zid"));
        assertEquals("1", bid(0).getString("zone_type"));

        ad.presentAd();
        PopupAdActivity popup = startRequested(PopupAdActivity.class);
        awaitHits("/win", 1);
        assertEquals("html", ads.requests("/win").get(0).param("ad"));
        assertEquals("0", ads.requests("/win").get(0).param("sub4"));

        // Closing finishes the popup with the UserClosed reason. isReady then turns false, and a
        // new load sends a second bid.
        popup.findViewById(259).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(Arrays.asList("cached", "willAppear", "willDisappear UserClosed"), heard);
        assertFalse(ad.isReady());
        ad.load();
        Host.settleUntil("second bid", () -> ads.requests("/2/bid").size() == 2);
    }

    @Test
    public void backOnAnHtmlAdWithACampaignClosesItAsItsCloseButtonDoes() {
        PopupAd ad = loadedAd("zone-voxel-html");
        // Readiness is awaited rather than asserted because this zone waits on the Voxel
        // connection.
        Host.settleUntil("voxel connectable", ad::isReady);
        ad.presentAd();
        PopupAdActivity popup = startRequested(PopupAdActivity.class);
        assertTrue(Host.find(popup.getWindow().getDecorView(), WebView.class) != null);

        // Back ends an HTML ad with the same UserClosed reason as its close button.
        popup.onBackPressed();
        assertTrue(heard.contains("willDisappear UserClosed"));
        ad.load();
        Host.settleUntil("second bid", () -> ads.requests("/2/bid").size() == 2);
    }

    @Test
    public void tapOnTheAdsLinkReportsTheClickAndOpensTheStore() {
        PopupAd ad = loadedAd("zone-html");
        ad.presentAd();
        PopupAdActivity popup = startRequested(PopupAdActivity.class);
        WebView web = Host.find(popup.getWindow().getDecorView(), WebView.class);

        // A page starting to load from the ad server counts as a click. The ad disappears as
        // UserClicked, the popup finishes, and it starts another PopupAdActivity that reports the
        // click.
        shadowOf(web).getWebViewClient().onPageStarted(web, ads.getBaseUrl() + "/landing", null);
        assertTrue(heard.contains("willDisappear UserClicked"));
        assertTrue(popup.isFinishing());

        // After back on the reporting activity, the store is opened from the application context,
        // so it is looked for on the application and not on the test activity.
        PopupAdActivity report = startRequested(PopupAdActivity.class);
        report.onBackPressed();
        Host.settleUntil("store opened", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("0", ads.requests("/click").get(0).param("sub4"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.cats", store.getDataString());
    }

    @Test
    public void clickReportOpensTheRedirectsTargetAndEndsWhenThereIsNothingToOpen() {
        String landing = ads.getBaseUrl() + "/landing";
        // The click URL carries its target in the to parameter. Once the click is reported, the
        // task opens that landing page and finishes the activity.
        new ReportAdClickedTask(activity).execute(ads.getBaseUrl() + "/click?to=" + Uri.encode(landing));
        Host.settleUntil("link opened", activity::isFinishing);
        assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());

        Activity noLink = Robolectric.buildActivity(Activity.class).setup().get();
        // With no URL the task still finishes its activity.
        new ReportAdClickedTask(noLink).execute();
        Host.settleUntil("ended without a link", noLink::isFinishing);

        // checkActivities(true) makes starting an activity that nothing resolves throw, so the
        // market link cannot open and the task must still finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity noStore = Robolectric.buildActivity(Activity.class).setup().get();
        new ReportAdClickedTask(noStore).execute("market://details?id=com.example.cats");
        Host.settleUntil("ended without a store", noStore::isFinishing);
    }
}
