/*
 * Checks that the model classes read server JSON into typed values and fall back to defaults.
 * CampaignInfo wraps a JSONWrapper, and InitResponse reads the data of a ServerResponse. A failed
 * response still supplies an empty data wrapper, so every getter stays usable.
 */
package com.belriza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.util.JSONWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {
    @Test
    public void parsesCampaignWithDefaultsForMissingKeys() throws Exception {
        // The literal uses unquoted keys and single quotes, which org.json's JSONObject parser
        // accepts.
        CampaignInfo campaign = new CampaignInfo(new JSONWrapper(new JSONObject(
                "{campaign_id: 7, duration: 30, preroll_type: 1, close_delay: 5, store_id: null,"
                        + " app: {name: 'Cats', rating: 4.5},"
                        + " creatives: {a: {creative_type: 'phone_portrait', image_url: 'http://x/p.png'}}}")));

        assertTrue(campaign.isValid());
        assertEquals(30, campaign.getDuration());
        assertEquals(5, campaign.getCloseDelay());
        // A preroll_type of 1 gives PrerollType.STATIC.
        assertEquals(CampaignInfo.PrerollType.STATIC, campaign.getPrerollType());
        // An explicit JSON null store_id is read as null, the same as the missing success URL.
        assertNull(campaign.getStoreId());
        assertNull(campaign.getSuccessURL());
        // Missing keys fall back to defaults: the dismiss text becomes "Not Now" and the creative
        // counts as tappable.
        assertEquals("Not Now", campaign.getDismissButtonText());
        assertTrue(campaign.isTappableCreative());
        assertEquals("Cats", campaign.getAppInfo().getName());
        assertEquals(4.5f, campaign.getAppInfo().getRating(), 0);
        // The asset key is built from the campaign id and the creative type.
        assertEquals("campaign_7_phone_portrait_img", campaign.getCreatives().get(0).getAssetKey());
        // An empty object yields a campaign that is not valid.
        assertFalse(new CampaignInfo(new JSONWrapper(new JSONObject("{}"))).isValid());
    }

    @Test
    public void parsesInitReply() throws Exception {
        InitResponse init = new InitResponse(new ServerResponse(new JSONObject(
                "{enabled: true, latency_test: false,"
                        + " test_machines: [{datacenter: 'dc1', host: 'h', port: 9}],"
                        + " campaigns: [{campaign_id: 3}], disabled_campaigns: [4, 0]}")));

        assertTrue(init.isEnabled());
        assertFalse(init.shouldTestLatency());
        assertEquals("h", init.getTestMachines().get(0).getHost());
        assertEquals(9, init.getTestMachines().get(0).getPort());
        assertEquals(3, init.getCampaigns().get(0).getCampaignId());
        // disabled_campaigns [4, 0] yields a single entry, so the 0 is dropped.
        assertEquals(1, init.getDisabledCampaigns().size());
    }

    @Test
    public void failedReplyHasEmptyDataAndIsDisabled() {
        // A 500 status with a null body gives a disabled init with no test machines. Its data is a
        // non-null wrapper that returns null for lookups and has no keys.
        ServerResponse failed = new ServerResponse(500, null);
        InitResponse init = new InitResponse(failed);

        assertFalse(init.isEnabled());
        assertTrue(init.getTestMachines().isEmpty());
        assertNull(failed.getData().getString("host"));
        assertNull(failed.getData().getObject("app"));
        assertFalse(failed.getData().keys().hasNext());
    }
}
