// Stand-in for the Amazon In-App Purchasing SDK (v2): it answers unpaid.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String sku;
    private final String receiptId;
    /**
     * Unlike the SDK's Receipt, no product type or purchase and cancel dates are kept.
     */
    private final boolean canceled;

    public Receipt(String sku, String receiptId, boolean canceled) {
        this.sku = sku;
        this.receiptId = receiptId;
        this.canceled = canceled;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "Receipt(" + sku + ", " + receiptId + (canceled ? ", canceled" : "") + ")";
    }
}
