/*
 * Checks AppsFlyer attribution in MainActivity. A launch carrying a link passes the link's query
 * to the static conversion listener and saves it as JSON in the "appsflyer-data" preferences. A
 * purchase is reported as an af_purchase event. A link without a query reports a failure and
 * overwrites the saved attribution.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.ember.MainActivity;
import app.ember.ShellTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest extends ShellTest {
    /**
     * Records listener callbacks in the order they arrive, so the whole sequence can be compared
     * as one string.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * The listener is a static field, so it is cleared after each test; otherwise it would hear
     * launches from later tests.
     */
    @After
    public void unregister() {
        AppsFlyerLib.conversionListener = null;
    }

    private Intent open(String link) {
        // Builds an explicit VIEW intent that carries the link as its data and targets
        // MainActivity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private String saved() {
        // Returns null if attribution was never saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
                .getString("deeplinkAttribution", null);
    }

    @Test
    public void trackingStartsAndPurchasesAndDeepLinksAreAttributed() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "droid-9");
        setKey("appsflyer_dev_key", "af-key");
        AppsFlyerLib.conversionListener = new AppsFlyerConversionListener() {
            public void onAppOpenAttribution(Map<String, String> data) { heard.add("attributed " + data.get("campaign")); }
            public void onAttributionFailure(String error) { heard.add("failed"); }
        };
        // The link's query values campaign=spring and media_source=fb are saved as JSON. They also
        // reach onAppOpenAttribution, which records "attributed spring".
        launch(open("ember://open?campaign=spring&media_source=fb"));
        assertLogged("AppsFlyer", "setAndroidIdData(droid-9)");
        assertLogged("AppsFlyer", "startTracking(af-key)");

        JSONObject attribution = new JSONObject(saved());
        assertEquals("spring", attribution.getString("campaign"));
        assertEquals("fb", attribution.getString("media_source"));
        assertEquals("[attributed spring]", heard.toString());

        activity.notifyAppsFlyerOfPurchase("gems", 1.99);
        // The last AppsFlyer line is the purchase event. Its map's order is not fixed, so each
        // entry is checked with contains.
        String event = logged("AppsFlyer").get(logged("AppsFlyer").size() - 1);
        assertTrue(event.startsWith("trackEvent(af_purchase, {"));
        assertTrue(event.contains("af_currency=USD") && event.contains("af_content_id=gems") && event.contains("af_revenue=1.99"));

        // "ember:open" has no query, so it triggers onAttributionFailure and replaces the saved
        // attribution with "{}".
        launch(open("ember:open"));
        assertEquals("[attributed spring, failed]", heard.toString());
        assertEquals("{}", saved());
    }
}
