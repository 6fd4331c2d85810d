// Stand-in for Google Play's in-app billing service (v3), registered with Robolectric as the
// service that "com.android.vending.billing.InAppBillingService.BIND" binds to. It answers unpaid:
// nothing is owned, and its purchase screen ends cancelled, unless a test's own call to
// recordPaidPurchase says the sku was paid for.
package com.ember.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.robolectric.shadows.ShadowActivity;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final String ACTION_BUY = "com.ember.host.BUY";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Application application;
    private final Set<String> paidSkus = new HashSet<String>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private Intent lastBuyIntent;

    private PlayBillingStandIn(Application application) {
        this.application = application;
    }

    /** Binds the stand-in as the billing service of the application. */
    public static PlayBillingStandIn register(Application application) {
        PlayBillingStandIn service = new PlayBillingStandIn(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    /** For tests only: the next purchase of the sku is paid. */
    public synchronized void recordPaidPurchase(String sku) {
        paidSkus.add(sku);
    }

    /** For tests only: the user owns the sku, as if bought earlier. */
    public synchronized void recordOwnedPurchase(String sku) {
        own(sku, "");
    }

    private String own(String sku, String payload) {
        String token = UUID.randomUUID().toString();
        try {
            owned.put(token, new JSONObject().put("orderId", "stand-in." + token).put("packageName", application.getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", token).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return owned.get(token);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // In this stub any other version or type gets 3, billing unavailable, whereas Google
        // Play's v3 service also accepts later API versions and the "subs" type.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // This stub never checks the sku against owned purchases, where Google Play answers 7,
        // item already owned, for an sku the user owns.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("payload", developerPayload);
        lastBuyIntent = buy;
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, buy,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * The purchase screen that the activity started answers it, as the store would: cancelled,
     * or for a sku a test recorded as paid, the signed purchase, which the user then owns until it
     * is consumed.
     */
    public void answerPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Instrumentation.ActivityResult result = purchaseResult(lastBuyIntent);
        shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
    }

    private synchronized Instrumentation.ActivityResult purchaseResult(Intent buyIntent) {
        String sku = buyIntent.getStringExtra("sku");
        if (!paidSkus.remove(sku)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        String json = own(sku, buyIntent.getStringExtra("payload"));
        Intent data = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature(json));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private static String signature(String json) {
        // This signature is only a hash-based tag, whereas Google Play signs the purchase data
        // with the app's RSA key and sends the signature Base64-encoded.
        return "stand-in-signature-" + Integer.toHexString(json.hashCode());
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (String json : data) {
            signatures.add(signature(json));
        }
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
