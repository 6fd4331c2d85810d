package com.telrobex.iap.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

/**
 * Amazon's in-app purchase library passes the results of IAP requests back through a PurchasingListener implementation.
 * This class handles the result of those requests and forwards the information to our game code. 
 */
public class AmazonPurchaseListener implements PurchasingListener {
	public AmazonPurchaseListener(GameActivity gameActivity) {
		this.gameActivity = gameActivity;
		
		// Logs which purchasing environment the app is running against.
		JniApp.log("IS_SANDBOX_MODE = " + PurchasingService.IS_SANDBOX_MODE);
	}

	/**
	 * Called when the Amazon services have responded to a UserDataRequest. Not implemented.
	 */
	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		JniApp.warn("onUserDataResponse: Not implemented, doing nothing. Should not be called with current implementation");
	}

	/**
	 * These flags are static and shared by every listener. The response callbacks below clear them
	 * so that another request of the same kind can be made.
	 */
	public static boolean isRequestingAmzPurchaseUpdates = false;
	public static boolean isRequestingAmzPurchase = false;
	/**
	 * Sku of the purchase in flight. It is used only when a failed response carries no receipt,
	 * and it is cleared at the end of every onPurchaseResponse.
	 */
	public static String amzPurchaseIapSku = null;
	
	GameActivity gameActivity;
	
	/**
	 * Only logs cancelled receipts. Nothing is forwarded to the game.
	 */
	private static void _reportCanceledReceipts(PurchaseUpdatesResponse response)
	{
		for (Receipt receipt : response.getReceipts())
		{
			if (receipt.isCanceled())
			{
				String title = String.format("Received cancelled IAP in `onPurchaseUpdatesResponse`\nreceipt='%s'", receipt.toString());
				JniApp.log(title);
			}
		}
	}
	
	/**
	 * Counts receipts that are not cancelled. An empty receipt list gives 0.
	 */
	private static int _numValidReceipts(PurchaseUpdatesResponse response)
	{
		int count = 0;
		for (Receipt receipt : response.getReceipts())
		{
			if (!receipt.isCanceled())
				++count;
		}
		return count;
	}

    @Override
	/**
	 * Called by the Amazon SDK with the result of a purchase updates request, telling us about previous IAPs.
	 */
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    	// Clear this so that we can make future purchase update requests
    	isRequestingAmzPurchaseUpdates = false;
    	
    	JniApp.log("onPurchaseUpdatesResponse:\n--------\n" + response.toString() + "\n--------");

        final PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
        // Any status other than SUCCESSFUL returns before the receipts are looked at.
        if (!requestStatus.equals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL))
        {
           	if (response.getUserData() != null)
        	{
        		final String failureStatement = String.format("onPurchaseUpdatesResponse - requeststatus: '%s'\nIAP info:\n%s",
        				requestStatus.toString(), response.toString());
        		
                JniApp.warn(failureStatement);
            	
        	}
        	else
        	{
        		// Without a user ID the current Amazon Appstore user cannot be identified
    	        final String failureStatement = String.format("onPurchaseUpdatesResponse failed with null userId - this device might not be signed into an Amazon account (educated guess).");
    	        
                JniApp.warn(failureStatement);
        	}
        	
        	return;
        }

        // On success only the cancelled receipts are logged. Valid receipts are not forwarded from
        // here.
        _reportCanceledReceipts(response);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        JniApp.warn("onProductDataResponse: Not implemented, doing nothing. Should not be called with current implementation.");
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
    	// Clear the IAP request bit
    	isRequestingAmzPurchase = false;
    	
    	JniApp.log("onPurchaseResponse:\n--------\n" + response.toString() + "\n--------");
        final PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
        // Success forwards the sku, receipt id and user id to game code. Verification and
        // fulfilment happen there, not in this class.
        if (requestStatus.equals(PurchaseResponse.RequestStatus.SUCCESSFUL)) {
        	Receipt purchaseReceipt = response.getReceipt();
        	JniApp.amazonInAppPurchaseComplete(purchaseReceipt.getSku(), purchaseReceipt.getReceiptId(), response.getUserData().getUserId());
            final String receiptStatement = String.format("onPurchaseResponse - IAP success received. Need to verify receipt then fulfill IAP. \nIAP info:\n%s", response.toString());
            JniApp.log(receiptStatement);
        } else {
            Receipt purchaseReceipt = response.getReceipt();
        	
        	// Report the failure for the receipt's sku, or for the requested sku when there is no receipt
        	if( purchaseReceipt != null ) {
        		// Both failure paths report the same result code, 4. They differ only in where the
        		// sku comes from.
        		JniApp.reportPurchaseResult(purchaseReceipt.getSku(), 4);
        	}
        	else {
        		JniApp.reportPurchaseResult(amzPurchaseIapSku, 4);
        	}
        	
            final String failureStatement = String.format("onPurchaseResponse - requestStatus: '%s'.\nResponse:\n%s", requestStatus.toString(), response.toString());
            
            if (requestStatus.equals(PurchaseResponse.RequestStatus.FAILED)) {
                final String failedPurchaseStatement =
                        failureStatement +
                        "User either cancelled transaction or it failed for reasons that Amazon doesn't tell us.\n";
                JniApp.warn(failedPurchaseStatement);
            } else {
                JniApp.warn(failureStatement);
            }
        }
        
        // Cleared on every path, so a later failure without a receipt cannot report a stale sku.
        amzPurchaseIapSku = null;
    }
}
