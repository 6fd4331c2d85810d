// Stand-in for the legacy market billing service (v2), registered with Robolectric as the service
// that "com.android.vending.billing.MarketBillingService.BIND" binds to. It records each request
// and answers unpaid: its purchase screen ends cancelled, unless a test's own call to
// recordPaidPurchase says the sku was paid for. The broadcasts the market sends back are handed
// out as intents, for the app's receiver.
package com.ember.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Application application;
    private final Set<String> paidSkus = new HashSet<String>();
    private final List<Bundle> requests = new ArrayList<Bundle>();
    private long nextRequestId = 1;
    private long lastPurchaseRequestId;
    private String lastPurchaseSku;

    private MarketBillingStandIn(Application application) {
        this.application = application;
    }

    public static MarketBillingStandIn register(Application application) {
        MarketBillingStandIn service = new MarketBillingStandIn(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), service);
        return service;
    }

    /** For tests only: the next purchase of the sku is paid. */
    public synchronized void recordPaidPurchase(String sku) {
        paidSkus.add(sku);
    }

    /** @return the requests received, oldest first */
    public synchronized List<Bundle> requests() {
        return new ArrayList<Bundle>(requests);
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        requests.add(request);
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        long requestId = nextRequestId++;
        response.putLong("REQUEST_ID", requestId);
        if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
            lastPurchaseRequestId = requestId;
            lastPurchaseSku = request.getString("ITEM_ID");
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(application, 0,
                    new Intent("com.ember.host.MARKET_BUY").putExtra("sku", lastPurchaseSku), PendingIntent.FLAG_IMMUTABLE));
        }
        return response;
    }

    /** @return the RESPONSE_CODE broadcast that ends the last purchase: cancelled unless paid */
    public synchronized Intent purchaseResponse() {
        return new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", lastPurchaseRequestId)
                .putExtra("response_code", paidSkus.remove(lastPurchaseSku) ? RESULT_OK : RESULT_USER_CANCELED);
    }
}
