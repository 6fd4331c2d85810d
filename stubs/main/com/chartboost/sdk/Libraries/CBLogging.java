// Stand-in for the Chartboost SDK (5.x): calls are logged under the tag "Chartboost", and an
// interstitial answers through the delegate that the app set; there is no ad network behind it.
package com.chartboost.sdk.Libraries;

public class CBLogging {
    public enum Level { NONE, INTEGRATION, ALL }
}
