/*
 * Abstract callbacks that a game implements to hear billing outcomes; none has a body, so each
 * must be overridden.
 */
package com.telrobex.iap.play;

/**
 * Hears what BillingService learns from the market: whether purchases are supported, and a
 * purchase that was cancelled or failed, named by its sku.
 */
public abstract class ResponseHandler {
    public abstract void onInAppPurchasesSupported(boolean supported);

    public abstract void onPurchaseCancelled(String sku);

    public abstract void onPurchaseFailure(String sku);
}
