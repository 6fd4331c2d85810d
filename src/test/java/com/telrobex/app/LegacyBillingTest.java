/*
 * Walks the older market billing flow through BillingService, with MarketBillingStandIn registered
 * on the application. Building the service checks billing support. A purchase request starts an
 * intent sender, and the purchase response is reported. A notification id leads to a
 * purchase-information request carrying a nonce, and the signed data is then passed on. Each
 * outcome is checked as a log line under the JniApp tag.
 */
package com.telrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import app.ember.ShellTest;

import com.ember.host.MarketBillingStandIn;
import com.telrobex.iap.play.BillingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LegacyBillingTest extends ShellTest {
    @Test
    public void marketBillingChecksSupportAndReportsThePurchasesOutcome() {
        // Registered before launch and before BillingService is built, so the support check is the
        // first request it records.
        MarketBillingStandIn market = MarketBillingStandIn.register(RuntimeEnvironment.getApplication());
        launch();
        // Clears the log so assertLogged only sees lines written by the billing steps.
        ShadowLog.clear();
        BillingService billing = new BillingService(activity, activity, BillingService.API_DEFAULT, ((GameActivity) activity).new BillingResponseHandler());
        settle();
        assertLogged("JniApp", "enableInAppPurchases(true)");
        assertEquals("CHECK_BILLING_SUPPORTED", market.requests().get(0).getString("BILLING_REQUEST"));

        billing.requestInAppPurchase("legacy-gems");
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
        billing.checkResponseCode(activity, market.purchaseResponse());
        assertLogged("JniApp", "reportPurchaseResult(legacy-gems, 1)");

        billing.notifyInAppPurchaseResult(activity, new Intent().putExtra(BillingService.INAPP_NOTIFICATION_ID, "n-1"));
        List<Bundle> requests = market.requests();
        Bundle info = requests.get(requests.size() - 1);
        assertEquals("GET_PURCHASE_INFORMATION", info.getString("BILLING_REQUEST"));
        assertEquals("n-1", info.getStringArray("NOTIFY_IDS")[0]);
        // A nonce is accepted once; validating the same value a second time fails.
        int nonce = (int) info.getLong("NONCE");
        assertTrue(billing.validateIapNonce(nonce));
        assertFalse(billing.validateIapNonce(nonce));

        billing.purchaseStateChanged(activity, new Intent().putExtra(BillingService.INAPP_SIGNED_DATA, "{\"nonce\":" + nonce + "}")
                .putExtra(BillingService.INAPP_SIGNATURE, "sig"));
        assertLogged("JniApp", "googlePlayInAppPurchaseComplete({\"nonce\":" + nonce + "}, sig)");
    }
}
