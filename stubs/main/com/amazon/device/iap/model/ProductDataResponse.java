// Stand-in for the Amazon In-App Purchasing SDK (v2): it answers unpaid.
package com.amazon.device.iap.model;

/**
 * No request status, product data or unavailable SKUs here, unlike the SDK's class, which carries
 * them.
 */
public final class ProductDataResponse {
}
