/*
 * Covers loading for PopupAd and the bid body that AdManager builds: an ad that presents itself
 * once loaded, failed loads for an empty bid and for a server error, and the fields sent to the
 * bid URL. Requests are read back from the server from Host.ads() by path.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ember.host.Host;
import com.tordetec.appsponsorsdk.activity.PopupAdActivity;

import java.util.LinkedList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest extends AdTestBase {
    @Test
    public void loadAndPresentShowsTheAdOnceLoaded() throws Exception {
        PopupAd ad = new PopupAd(activity, "zone-html");
        ad.setPopupAdListener(listener);
        // Non-ASCII keywords must reach the bid body unchanged.
        ad.setKeywords("猫,パズル");
        // After willAppear the test starts the requested PopupAdActivity by hand, and only then is
        // a /win hit logged.
        ad.loadAndPresentAd(5000);
        awaitHeard("willAppear");
        startRequested(PopupAdActivity.class);
        awaitHits("/win", 1);
        assertEquals("猫,パズル", bid(0).getString("keywords"));
    }

    @Test
    public void emptyBidOrServerErrorFailsTheLoad() {
        // Both zones must report a failure and leave the ad in MNGAdStateCreated. heard is cleared
        // for each zone, and each load makes exactly one bid request.
        for (String zone : new String[] {"zone-empty", "error"}) {
            PopupAd ad = new PopupAd(activity, zone);
            ad.setPopupAdListener(listener);
            ad.load();
            Host.settleUntil("failure for " + zone, () -> heard.stream().anyMatch(h -> h.startsWith("failed")));
            assertEquals(PopupAd.AdState.MNGAdStateCreated, ad.state);
            heard.clear();
        }
        assertTrue(ads.requests("/2/bid").size() == 2);
    }

    @Test
    public void olderAdManagerBuildsItsBidRequestWithAppInfo() throws Exception {
        AdManager manager = new AdManager(activity);
        LinkedList<BasicNameValuePair> appInfo = new LinkedList<BasicNameValuePair>();
        appInfo.add(new BasicNameValuePair("pub_uid", "u9"));
        manager.setAppInfoPairs(appInfo);
        manager.setKeywords("cats,パズル");
        // The manufacturer is set before serverRequest, which builds the body and reads the make
        // from it.
        ShadowBuild.setManufacturer("Acme");

        HttpPost post = manager.serverRequest("zone 5");
        JSONObject body = new JSONObject(EntityUtils.toString(post.getEntity()));
        assertEquals("https://tordetec-bidder.manage.com/2/bid", post.getURI().toString());
        assertEquals("Acme", body.getString("make"));
        // The zone id is percent-encoded, so "zone 5" becomes zone%205, while keywords keep their
        // characters. A second manager with no app info also sends sd as 1.
        assertEquals("zone%205", body.getString("zid"));
        assertEquals("u9", body.getString("pub_uid"));
        assertEquals("1", body.getString("sd"));
        assertEquals("cats,パズル", body.getString("keywords"));
        assertEquals("3.0.5", body.getString("sdkv"));
        assertEquals("1", new JSONObject(EntityUtils.toString(new AdManager(activity).serverRequest("zone 6").getEntity())).getString("sd"));
    }
}
