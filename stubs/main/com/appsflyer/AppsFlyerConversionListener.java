// Stand-in for the AppsFlyer attribution SDK (4.x): tracking calls are logged under the tag
// "AppsFlyer"; an app open whose intent carries a deep link has the link's parameters handed to
// the attribution callback (AppsFlyerLib$3), as the SDK does once it has resolved the link.
package com.appsflyer;

import java.util.Map;

/**
 * This lacks the SDK's install-conversion callbacks.
 */
public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
