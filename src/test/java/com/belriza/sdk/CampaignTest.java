/*
 * Checks campaign preparation and fetch failures in VoxelSDK against the server that VoxelTestBase
 * provides. Each test first waits until the SDK can connect. Preparing a runnable campaign fetches
 * it through request_ad.json, caches its icon and keeps the same CampaignInfo instance in the ad
 * manager. Disabled or unknown campaigns report failure instead.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.ember.host.Host;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends VoxelTestBase {
    @Test
    public void preparedCampaignIsCachedWithItsIconAndCanRun() {
        awaitConnectable();
        CampaignInfo campaign = prepare(101);

        assertEquals("Cats Puzzle", campaign.getAppInfo().getName());
        // The fetch request carries the campaign id as the campaign_id parameter.
        assertEquals("101", server.requests("/ad_server/request_ad.json").get(0).param("campaign_id"));
        awaitCached(campaign.getAppInfo().getIcon().getAssetKey());
        assertTrue(VoxelSDK.canRunCampaign(101));
        // Identity check: the ad manager returns the very instance passed to the fetch callback.
        assertTrue(VoxelSDK.getAdManager().getCampaignById(101) == campaign);
    }

    @Test
    public void disabledCampaignCannotRunAndFailedFetchIsReported() throws Exception {
        awaitConnectable();
        // Campaign 104 cannot run once connected.
        assertFalse(VoxelSDK.canRunCampaign(104));

        // A one-element array lets the anonymous listener store the failed id where the lambda
        // below can read it.
        final long[] failed = {0};
        VoxelSDK.prepareCampaign(999, new VoxelSDK.AdFetchListener() {
            public void onAdFetched(CampaignInfo campaign) { }
            public void onFetchFailed(long id) { failed[0] = id; }
        });
        Host.settleUntil("fetch failure", () -> failed[0] == 999);

        ApiClient api = VoxelSDK.getApiClient();
        // Six GET calls to an unknown path are made on a separate thread, bounded at 10 s, and
        // each returns status 404.
        Executors.newSingleThreadExecutor().submit(() -> {
            for (int i = 0; i < 6; i++) {
                assertEquals(404, api.callJSONAPI(ApiClient.HTTPMethod.GET, "/missing", null).getStatusCode());
            }
            return null;
        }).get(10, TimeUnit.SECONDS);
    }
}
