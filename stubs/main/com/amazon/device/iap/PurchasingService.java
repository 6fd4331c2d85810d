// Stand-in for the Amazon In-App Purchasing SDK (v2): it answers unpaid.
// A purchase ends FAILED and purchase updates list nothing, unless a test's own call to
// recordPaidPurchase paid for that purchase. Answers reach the registered listener on the main
// thread; each call is logged under the tag "PurchasingService".
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    /**
     * Fixed here; the SDK sets it at run time by whether the app runs in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("stand-in-user", "US");
    private static final List<String> recorded = new ArrayList<String>();
    private static final List<Receipt> paid = new ArrayList<Receipt>();
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        Log.i(TAG, "registerListener(" + purchasingListener.getClass().getName() + ")");
    }

    /** For tests only: the next purchase of the sku succeeds, and updates list it. */
    public static synchronized void recordPaidPurchase(String sku) {
        recorded.add(sku);
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        Log.i(TAG, "getUserData() " + id);
        answer(() -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
        return id;
    }

    /**
     * The reset flag is only logged: every call lists all paid receipts, where the SDK with reset
     * false lists only updates since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> receipts;
        synchronized (PurchasingService.class) {
            receipts = new ArrayList<Receipt>(paid);
        }
        Log.i(TAG, "getPurchaseUpdates(" + reset + ") " + id);
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        Receipt receipt = null;
        synchronized (PurchasingService.class) {
            if (recorded.remove(sku)) {
                receipt = new Receipt(sku, "receipt-" + (paid.size() + 1), false);
                paid.add(receipt);
            }
        }
        final Receipt found = receipt;
        Log.i(TAG, "purchase(" + sku + ") " + id);
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(id, found != null
                ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED, USER, found)));
        return id;
    }

    /**
     * Only logs; the SDK reports the result to the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "notifyFulfillment(" + receiptId + ", " + result + ")");
    }
}
