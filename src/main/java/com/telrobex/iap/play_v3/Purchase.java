/*
 * Keeps one purchase record as the billing service sent it, with the raw JSON and signature
 * unchanged, and pulls the sku and token out once. The public constructor parses the JSON. The
 * package constructor builds a stub with only type and sku, whose JSON, signature and token stay
 * null.
 */
package com.telrobex.iap.play_v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service signs it. A purchase that failed or was cancelled has only
 * its item type and sku.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String originalJson;
    private final String signature;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Throws JSONException when the text is not a JSON object, and then no Purchase is made.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // optString gives "" rather than null when productId is absent.
        this.sku = json.optString("productId");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Prefers token and falls back to purchaseToken. With neither key present the token is "",
        // not null.
        this.token = json.optString("token", json.optString("purchaseToken"));
    }

    Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
        this.originalJson = null;
        this.signature = null;
        this.token = null;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getToken() {
        return token;
    }

    public boolean isInAppPurchase() {
        return IabHelper.ITEM_TYPE_INAPP.equals(itemType);
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + ", " + sku + "): " + originalJson;
    }
}
