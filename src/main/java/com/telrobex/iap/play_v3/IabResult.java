/*
 * Holds one billing outcome: an integer code and a message fixed in the constructor. Success means
 * exactly the OK code, and cancellation covers both the store's cancel code and the helper's own.
 */
package com.telrobex.iap.play_v3;

/**
 * The outcome of a billing operation: a billing response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null message becomes IabHelper's description of the code alone. Otherwise the
        // description is added in parentheses, so toString always carries the code's meaning.
        this.message = message == null ? IabHelper.describe(response) : message + " (" + IabHelper.describe(response) + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * @return true when the user cancelled, in the store or before it answered
     */
    public boolean isCanceled() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || response == IabHelper.IABHELPER_USER_CANCELLED;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
