/*
 * Wraps Google Play's in-app billing service, reached over a bound AIDL interface. startSetup
 * binds to the service and checks that it supports v3; until it succeeds, inventory, purchase and
 * consume calls throw IllegalStateException. Inventory and consume calls each do their remote work
 * on a new thread and post the outcome to the main thread. A purchase opens the store's screen and
 * waits for the activity to pass its result to handleActivityResult. One pending purchase is
 * tracked through the saved request code, sku and listener. Every outcome reaches its listener as
 * an IabResult, and the helper's own codes are negative.
 */
package com.telrobex.iap.play_v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app billing (v3) client over Google Play's billing service. Purchases are not checked
 * against a public key here: the game's server checks the signed data it is handed.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SERVICE_UNAVAILABLE = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final Context context;
    /**
     * Posts callbacks from the worker threads back to the main thread, whichever thread built the
     * helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * True only after isBillingSupported has answered OK. checkSetupDone gates every operation on
     * it, and startSetup refuses to run again once it is set.
     */
    private boolean setupDone;
    /**
     * Set when the service connects and cleared when it disconnects; setupDone is not reset at
     * that point.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    /**
     * The pending purchase's request code, sku and listener. A second launchPurchaseFlow before
     * the first result arrives overwrites them, so only the latest purchase is answered.
     */
    private int purchaseRequestCode;
    private String purchasingSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * @param base64PublicKey the app's licence key; may be null, as purchases are not checked here
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // it was built from.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void debug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Turns a response code into text for logs and results; any code without a case reads as
     * Response followed by the number, such as Response 7.
     */
    static String describe(int response) {
        switch (response) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User canceled";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case IABHELPER_SERVICE_UNAVAILABLE: return "Billing service unavailable on device";
            default: return "Response " + response;
        }
    }

    /**
     * Binds to the billing service and checks that it sells in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second call after a successful setup throws; a failed setup leaves setupDone false, so
        // setup can be tried again.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, and that case is reported as service
                // unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    if (service == null) {
                        result = new IabResult(IABHELPER_SERVICE_UNAVAILABLE, null);
                    } else {
                        // This remote call runs on the main thread, where service connections are
                        // delivered.
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported");
                        // Only an OK answer marks the helper ready; any other code is passed to
                        // the listener unchanged.
                        setupDone = response == BILLING_RESPONSE_RESULT_OK;
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
                }
                debug("Setup finished: " + result);
                // The listener hears on every connection, so if the service connects again, the
                // listener is called again.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // The explicit package means only the Play Store app can take the binding; Android 5.0 and
        // later refuse implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // A false return means the service could not be bound; the listener hears at once, as
        // there is no connection callback to wait for.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE, null));
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Reads the owned in-app items on a worker thread; the listener hears on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // Each query gets a new thread, which keeps the remote calls off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // The inventory is filled in place, so a failure on a later page still hands
                    // the listener the pages already read.
                    result = queryPurchases(inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
                }
                final IabResult finalResult = result;
                // Posted so the listener always runs on the main thread, on success and on failure
                // alike.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    /**
     * Pages through owned items: each call passes the continuation token from the previous page,
     * starting from null, and the loop stops when the token is missing or empty. Two pages of 100
     * and 20 purchases take two calls and leave 120 purchases in the inventory.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuation = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory");
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Purchases and signatures are paired by index, so a missing list or two lists of
            // different lengths end the query as a bad response.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Purchases and signatures do not match");
            }
            for (int i = 0; i < data.size(); i++) {
                // Purchase parsing can throw JSONException, which queryInventoryAsync reports as a
                // bad response.
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            // getString returns null when the key is absent, which ends the loop.
            continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuation != null && !continuation.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Opens the store's purchase screen; its answer comes through handleActivityResult. A
     * purchase that cannot start is reported at once, with a Purchase naming the sku.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            // extraData is passed through to the service as the purchase's developer payload.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                // An OK code with no buy intent is still a failure and is reported as a bad
                // response; a non-OK code is passed on unchanged. The Purchase sent with it
                // carries only the sku, so the listener knows which item failed.
                listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                        ? IABHELPER_BAD_RESPONSE : response, "Unable to buy item"), new Purchase(ITEM_TYPE_INAPP, sku));
                return;
            }
            // Saved only once the buy intent is valid, so a purchase that never started leaves no
            // pending state for handleActivityResult to match.
            purchaseRequestCode = requestCode;
            purchasingSku = sku;
            purchaseListener = listener;
            // The store's screen answers through the activity's onActivityResult with this request
            // code, and the activity has to hand that result to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()), new Purchase(ITEM_TYPE_INAPP, sku));
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString()), new Purchase(ITEM_TYPE_INAPP, sku));
        }
    }

    /**
     * @return true when the result answers the purchase flow, which its listener then hears
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // When no purchase is pending or the request code differs, returning false leaves the
        // result to the caller.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Built before the listener is cleared; it names the pending sku for every failure branch
        // below.
        Purchase failed = new Purchase(ITEM_TYPE_INAPP, purchasingSku);
        // Cleared before any callback runs, so a listener that starts a new purchase from its
        // callback keeps that new listener.
        purchaseListener = null;

        // Order of checks: a cancel is recognised even without data, and only an OK result that
        // has data is read as a purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), failed);
        } else if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), failed);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), failed);
        } else {
            // A missing response code counts as OK, so success then depends on the purchase data
            // being present.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                        ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), failed);
            } else {
                try {
                    // Parsing the purchase can throw, and a JSON failure is reported as a bad
                    // response carrying the pending sku.
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, e.toString()), failed);
                }
            }
        }
        return true;
    }

    /**
     * Consumes the purchases on a worker thread; the listener hears each one's result, in order,
     * on the main thread.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one at a time in list order. A remote failure on one is
                // recorded and the loop goes on, so results always line up with purchases by
                // index.
                for (Purchase purchase : purchases) {
                    try {
                        // The purchase token names what to consume, and the service's answer code
                        // is kept unchanged.
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                        results.add(new IabResult(response, "Consumed " + purchase.getSku()));
                    } catch (RemoteException e) {
                        results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()));
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The original list is handed back with the results so the listener can
                        // pair them by index.
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }
}
