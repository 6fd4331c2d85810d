// Stand-in for the Amazon In-App Purchasing SDK (v2): it answers unpaid.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    /**
     * There is no getMarketplace here, unlike the SDK's UserData.
     */
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "UserData(" + userId + ", " + marketplace + ")";
    }
}
