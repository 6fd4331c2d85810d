// Stand-in for the Chartboost SDK (5.x): calls are logged under the tag "Chartboost", and an
// interstitial answers through the delegate that the app set; there is no ad network behind it.
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * These hold only a few of the SDK's error values.
     */
    public enum CBImpressionError { INTERNAL, NO_AD_FOUND, NETWORK_FAILURE }

    public enum CBClickError { URI_INVALID, URI_UNRECOGNIZED, INTERNAL }
}
