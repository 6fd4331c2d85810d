package com.telrobex.iap.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.telrobex.JniApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class implements the BillingService interface which communicates with Google Play which actually handles IAPs on android devices.
 */
public class BillingService implements ServiceConnection {

    private IMarketBillingService service;
    private Activity activity;
	private int apiVersion;
	public final static String INAPP_NOTIFICATION_ID = "notification_id";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public final static String INAPP_SIGNED_DATA = "inapp_signed_data";
	public final static String INAPP_SIGNATURE = "inapp_signature";
	public final static String ITEM_TYPE = "ITEM_TYPE";
	public final static String ITEM_TYPE_INAPP = "inapp";
	public final static String ITEM_TYPE_SUBSCRIPTION = "subs";
	public final static String ITEM_ID = "ITEM_ID";
	public final static String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String NONCE = "NONCE";
	public static final String NOTIFY_IDS = "NOTIFY_IDS";
	public final static String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public final static String PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public final static String REQUEST_ID = "REQUEST_ID";
	/**
	 * This requests that the market restore any transactions that the server believes the
	 * application is missing.
	 */
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	public final static String INAPP_RESPONSE_CODE = "response_code";
	public final static String INAPP_REQUEST_ID = "request_id";
    /**
     * Nonces sent with RESTORE_TRANSACTIONS and GET_PURCHASE_INFORMATION. validateIapNonce accepts
     * each one only once.
     */
    private HashSet<Integer> knownNonces = new HashSet<Integer>();
    
    public final static int API_DEFAULT = 1;//Google Play supports in-app items only
	public final static int API_SUBSCRIPTIONS = 2;//Google Play supports subscriptions
    
	//this is the global instance
	public static BillingService instance;
    
	/**
	 * Response codes arrive as ints and are compared with ordinal(), so these constants must stay
	 * in this order. RESULT_OK is 0.
	 */
	public enum ResponseCode {
	    RESULT_OK,
	    RESULT_USER_CANCELED,
	    RESULT_SERVICE_UNAVAILABLE,
	    RESULT_BILLING_UNAVAILABLE,
	    RESULT_ITEM_UNAVAILABLE,
	    RESULT_DEVELOPER_ERROR,
	    RESULT_ERROR;
	}
	
	private ResponseHandler responseHandler;

    /**
     * Maps a purchase request id to its sku, so that checkResponseCode can name the item that
     * failed or was cancelled.
     */
    private Map<Long, String> pendingPurchases = new HashMap<Long, String>();
    private final SecureRandom random = new SecureRandom();
    
    /**
     * Binds to the market billing service and registers this as the global instance.
     */
    public BillingService(Context context, Activity activity, int apiVersion, ResponseHandler responseHandler) {
    	this.activity = activity;
    	this.apiVersion = apiVersion;
    	this.responseHandler = responseHandler;
        // service stays null until onServiceConnected. Requests made before then throw, and every
        // request method catches the exception and only logs it.
        bindToMarketBillingService();
        instance = this;
    }
    
    /**
     * We need to wait for this connection to check for IAP support
     */
    @Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		JniApp.log("Billing service connected");
		// Support is checked on every connection, so the handler hears about it again after a
		// reconnect.
		service = IMarketBillingService.Stub.asInterface(binder);
		
		// We want to fire off a request for IAP information when the billing service is connected
		checkInAppPurchasesSupported();
	}

	public void onServiceDisconnected(ComponentName name) {
		JniApp.log("Billing service disconnected");
        service = null;
	}

    /**
     * Binds to the MarketBillingService.
     */
    private void bindToMarketBillingService() {
        try {
            // A service intent must name its package (Android 5 and later refuse an implicit one).
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
            activity.bindService(intent, this /* ServiceConnection */, Activity.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
        	JniApp.warn("Security exception while attempting to bind to MarketBillingService: " + e);
        }
    }
    
	protected Bundle makeRequestBundle(String method) {
        // Every request carries the method name, the API version given at construction, and this
        // package name.
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST, method);
        request.putInt(API_VERSION, apiVersion);  
        request.putString(PACKAGE_NAME, activity.getPackageName());
        return request;
    }

    /**
     * Generates a random nonce and adds it to the set of known nonces
     */
    public int generateNonce()
    {
    	// The nonce can be any int, including negatives. A repeated value collapses into one entry
    	// in the set.
    	int value = random.nextInt();
    	knownNonces.add(value);
    	return value;
    }
    
    /**
     * Removes a nonce from the nonce collection once it has been consumed
     */
    public void removeNonce(int nonce)
    {
    	knownNonces.remove(nonce);
    }
    
    /**
     * Checks to see if the nonce is part of the current set
     * @param nonce
     * @return
     */
    public boolean isNonceKnown(int nonce)
    {
    	return knownNonces.contains(nonce);
    }
    
    public void checkInAppPurchasesSupported() {

    	// Asks the billing service whether in-app billing is supported and reports the result,
    	// treating any failure as unsupported
        boolean supported = false;
    	try {
            Bundle request = makeRequestBundle(CHECK_BILLING_SUPPORTED);
            Bundle response = service.sendBillingRequest(request);
            int responseCode = response.getInt(RESPONSE_CODE);
            if (responseCode == ResponseCode.RESULT_OK.ordinal()) {
                supported = true;
            } 
    	} catch (Throwable t) {
        	JniApp.warn("Exception sending CHECK_BILLING_SUPPORTED: " + t);
    	}
        // Always called. Any exception, a null service, or a code other than RESULT_OK reports
        // unsupported.
        responseHandler.onInAppPurchasesSupported(supported);
    }
    
    
    private void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		try {
			activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
			JniApp.log("startIntentSender.invoke completed");
		} catch (Throwable t) {
        	JniApp.warn("Exception in buyPageIntentResponse, startIntentSender.invoke: " + t);
		}
	}
    
    /**
     * Requests that the given item be offered to the user for purchase.
     */
    public void requestInAppPurchase(String itemId) {
    	
    	// A bundle is the communication format, a request specifies the method of the feature
        Bundle request = makeRequestBundle(REQUEST_PURCHASE);
        
        // This is just the product sku
        request.putString(ITEM_ID, itemId);
        
        // Possible values are "inapp" and "subs"
        request.putString(ITEM_TYPE, ITEM_TYPE_INAPP);
        
        // Send the request and retrieve the response
        Bundle response;
        try {
            response = service.sendBillingRequest(request);
            
            PendingIntent pendingIntent = response.getParcelable(PURCHASE_INTENT);
            if(pendingIntent == null) {
            	JniApp.warn("Error with requestInAppPurchase: response.getParcelable returned null");
            } else {
                buyPageIntentResponse(pendingIntent, new Intent());
                
                // A response without REQUEST_ID is stored under -1. checkResponseCode also
                // defaults to -1, so an intent with no request id would match that entry.
                final long requestId = response.getLong(REQUEST_ID, -1);
                // Maintain request id and associated sku in a map we hold
                pendingPurchases.put(requestId, itemId);
            }
        } catch (Throwable t) {
        	JniApp.warn("exception while attempting to request In-App Purchase: " + t);
        }
    }
    
    /**
     * Asks the market to restore managed transactions.
     */
    public void restoreManagedPurchases() {
        final int nonce = generateNonce();
        try {
            Bundle request = makeRequestBundle(RESTORE_TRANSACTIONS);
            // The int nonce goes out as a long. Widening keeps the value, so -7 is sent as -7L.
            request.putLong(NONCE, nonce);
            service.sendBillingRequest(request);
        } catch (Throwable t) {
        	JniApp.warn("RemoteException sending RESTORE_TRANSACTIONS: " + t);
        }
    }

    /**
     * Handles a RESPONSE_CODE message for a pending purchase request.
     * @param context the context for this broadcast intent
     * @param intent the intent carrying the request ID and response code
     */
    public void checkResponseCode(Context context, Intent intent) {
    	
        long requestId = intent.getLongExtra(INAPP_REQUEST_ID, -1);
        JniApp.log("checkResponseCode: " + requestId);
        
        // Defaults to RESULT_ERROR when no response code is given
        int responseCodeIndex = intent.getIntExtra(INAPP_RESPONSE_CODE,
                ResponseCode.RESULT_ERROR.ordinal());
        // Removing the entry means each request id is handled at most once. An unknown id gives
        // null and is ignored.
        String itemId = pendingPurchases.remove(requestId);
        
        // RESULT_OK triggers no callback here, although the pending entry has still been removed.
        if (itemId != null && responseCodeIndex != ResponseCode.RESULT_OK.ordinal()) {
            // Tell any jni responseHandlers, so that they can handle this state change
            if(responseCodeIndex == ResponseCode.RESULT_USER_CANCELED.ordinal()) {
            	responseHandler.onPurchaseCancelled(itemId);
            } else {
            	responseHandler.onPurchaseFailure(itemId);
            }
        }
    }
    
    /**
     * Called when a purchase state change appears in a notification.
     * 
     * @param context
     * @param intent the IN_APP_NOTIFY intent that contains the purchase notification ID.
     *     The notification ID is stored in the "notification_id" extra.
     */
    public void notifyInAppPurchaseResult(Context context, Intent intent) {
    	
        String notifyId = intent.getStringExtra(INAPP_NOTIFICATION_ID);
        // A fresh nonce is issued for each notification and must later pass validateIapNonce.
        final int nonce = generateNonce();
        JniApp.log("notifyInAppPurchaseResult result: " + notifyId + ", nonce: " + nonce);
        
        String[] notifyIds = new String[] { notifyId };
        Bundle request = makeRequestBundle(GET_PURCHASE_INFORMATION);
        request.putLong(NONCE, nonce);
        request.putStringArray(NOTIFY_IDS, notifyIds);
        try {
            service.sendBillingRequest(request);
        } catch (Throwable t) {
        	JniApp.warn("RemoteException sending GET_PURCHASE_INFORMATION: " + t);
        }
    }

    /**
     * Confirms receipt of in-app purchase information.
     * 
     * @param notifyIds a list of notification IDs received from an
     * 		  IN_APP_NOTIFY intent
     */
    private void confirmNotifications(String[] notifyIds) {
        try {
            Bundle request = makeRequestBundle(CONFIRM_NOTIFICATIONS);
            request.putStringArray(NOTIFY_IDS, notifyIds);
            service.sendBillingRequest(request);
        } catch (Throwable t) {
        	JniApp.warn("RemoteException sending CONFIRM_NOTIFICATIONS: " + t);
        }
    }
    
     /**
     * Called when a purchase state change intent arrives from the MarketBillingService. 
     * @param context
     * @param intent the PURCHASE_STATE_CHANGE intent which contains the signed data and signature
     */
    public void purchaseStateChanged(Context context, Intent intent) {
		String signedData = intent.getStringExtra(INAPP_SIGNED_DATA);
		String signature = intent.getStringExtra(INAPP_SIGNATURE);

		// Both extras are passed on exactly as received. getStringExtra returns null for a missing
		// extra.
		JniApp.googlePlayInAppPurchaseComplete(signedData, signature);
    }
    
    /**
     * Acknowledges receipt of a processed purchase.
     * 
     * @param notifyId the notification ID corresponding to a previously processed purchase
     */
    public void notifyPurchaseComplete(String notifyId) {
    	confirmNotifications(new String[] { notifyId });
    }
    
	/**
	 * One-shot check. The first call with an issued nonce returns true and forgets it, so a repeat
	 * call with the same value returns false.
	 */
	public boolean validateIapNonce(int nonce)
	{
        // Nonce can't be used more than once
        if (isNonceKnown(nonce))
        {
        	// Removes the nonce from the known set
        	removeNonce(nonce);
        	return true;
        }
        return false;
	}
}
