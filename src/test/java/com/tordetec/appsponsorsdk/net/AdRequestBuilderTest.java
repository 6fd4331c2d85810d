/*
 * Checks the parameter map that AdRequestBuilder builds. The first test feeds every builder option
 * and checks the device, zone and option parameters plus the verify hash. The second clears Wi-Fi
 * info and checks the network type. The third raises a zone's session depth through
 * PrivateSettingsManager and shows that build reports it and that a depth older than twenty
 * minutes starts over.
 */
package com.tordetec.appsponsorsdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tordetec.appsponsorsdk.settings.PrivateSettingsManager;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestBuilderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * BigInteger(1, ...) reads the digest as a positive number and %032x pads it to 32 hex digits,
     * so a digest starting with byte 0x0a still prints as "0a...".
     */
    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test
    public void bidRequestCarriesDeviceZoneAndVerifyHash() throws Exception {
        Map<String, String> params = AdRequestBuilder.create("zone 1", activity)
                .withOrientationInfoParameters(Configuration.ORIENTATION_LANDSCAPE)
                .withAdConfigurationParameters("2")
                .withPrecache(false)
                .withKeywords("a,b,,")
                .withAdOptions(Collections.singletonMap("pub_uid", "u1"))
                .build();

        // The zone id is URI-encoded: the space in "zone 1" becomes %20.
        assertEquals("zone%201", params.get("zid"));
        assertEquals("3.1.2", params.get("sdkv"));
        assertEquals("1", params.get("sd"));
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(adId, params.get("dpid.ext"));
        assertEquals("gaid:" + adId, params.get("dpid"));
        assertNull(params.get("dnt"));
        assertEquals("l", params.get("orient"));
        assertEquals("2", params.get("zone_type"));
        assertFalse(params.containsKey("voxel"));
        assertFalse(params.containsKey("sub8"));
        // Empty keyword entries are dropped: "a,b,," gives "a,b".
        assertEquals("a,b", params.get("keywords"));
        assertEquals("u1", params.get("pub_uid"));
        assertEquals("Android", params.get("os"));
        // The hash covers the already-encoded zone id encoded again ("zone%201" becomes
        // "zone%25201"), the encoded bidid, the ts value and a fixed trailing string, joined by
        // dots.
        assertEquals(md5(Uri.encode("zone%201") + "." + Uri.encode(params.get("bidid")) + "." + params.get("ts")
                + ".YOUR_API_SECRET"), params.get("verify"));
    }

    @Test
    public void aDeviceWithoutWifiIsOnItsMobileNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals("1", AdRequestBuilder.create("z", activity).build().get("nw"));
    }

    @Test
    public void sessionDepthGrowsWithinTwentyMinutesAndResetsAfter() {
        PrivateSettingsManager settings = SettingsManagerFactory.getPrivateSettingsManager(activity);
        assertEquals(1, settings.increaseSessionDepthCount("z"));
        assertEquals(2, settings.increaseSessionDepthCount("z"));
        // Two increments followed by build give sd "2", so build reports the stored depth without
        // raising it.
        assertEquals("2", AdRequestBuilder.create("z", activity).build().get("sd"));

        // 1300 seconds is past twenty minutes (1200 s). The entry is written as seconds, a comma
        // and depth 5, and the next increment gives 1 rather than 6.
        long longAgo = System.currentTimeMillis() / 1000 - 1300;
        activity.getSharedPreferences("com.tordetec.appsponsorsdk.private", Context.MODE_PRIVATE)
                .edit().putString("z", longAgo + ",5").commit();
        assertEquals(1, settings.increaseSessionDepthCount("z"));
    }
}
