// Stand-in for the Amazon In-App Purchasing SDK (v2): it answers unpaid.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, RequestStatus status, UserData userData) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
    }

    /**
     * There are no getters here, unlike the SDK's class, which exposes the status and user data.
     */
    @Override
    public String toString() {
        return "UserDataResponse(" + requestId + ", " + status + ", " + userData + ")";
    }
}
