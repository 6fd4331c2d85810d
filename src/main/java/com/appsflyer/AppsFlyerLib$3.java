/*
 * Receives conversion results and merges them into the attribution map it was given. It saves that
 * map as JSON under "deeplinkAttribution" while the context is still alive, then passes the map to
 * AppsFlyerLib.access$4700. On failure it saves the map and reports the error, but only when a
 * global conversion listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3
    implements ConversionDataListener
{

    private AppsFlyerLib lib;
    private Map<String, String> attributionData;
    private WeakReference<Context> contextRef;

    // Stores the attribution data as JSON while the context is still alive
    private void saveDeeplinkAttribution(Map<String, String> map)
    {
        if (contextRef.get() != null)
        {
            String json = new JSONObject(map).toString();
            AppsFlyerLib.saveValue(contextRef.get(), "deeplinkAttribution", json);
        }
    }

    @Override
    public final void onSuccess(Map<String, String> map)
    {
        // Incoming entries overwrite same-keyed ones, and the map is changed in place, so whoever
        // holds the same map object sees the merged values.
        for (String key : map.keySet())
            attributionData.put(key, map.get(key));

        saveDeeplinkAttribution(attributionData);
        AppsFlyerLib.access$4700(attributionData);
    }

    @Override
    public final void onFailure(String error)
    {
        // With no listener registered, a failure does nothing at all, not even saving the map.
        if (AppsFlyerLib.conversionListener != null)
        {
            saveDeeplinkAttribution(attributionData);
            AppsFlyerLib.conversionListener.onAttributionFailure(error);
        }
    }

    AppsFlyerLib$3(AppsFlyerLib lib, Map<String, String> attributionData, WeakReference<Context> contextRef)
    {
        this.lib = lib;
        this.attributionData = attributionData;
        this.contextRef = contextRef;
    }
}
