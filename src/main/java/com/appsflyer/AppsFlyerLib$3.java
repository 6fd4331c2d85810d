package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3
    implements ConversionDataListener
{

    private AppsFlyerLib lib;
    private Map attributionData;
    private WeakReference contextRef;

    // Stores the attribution data as JSON while the context is still alive
    private void saveDeeplinkAttribution(Map<String, String> map)
    {
        if (contextRef.get() != null)
        {
            String s = (new JSONObject(map)).toString();
            AppsFlyerLib.saveValue((Context)contextRef.get(), "deeplinkAttribution", s);
        }
    }

    @Override
    public final void onSuccess(Map<String, String> map)
    {
        // Incoming values are merged into the shared map, overwriting existing keys, before it is
        // saved and passed on.
        for (String s : map.keySet())
            attributionData.put(s, map.get(s));

        saveDeeplinkAttribution(attributionData);
        AppsFlyerLib.access$4700(attributionData);
    }

    @Override
    public final void onFailure(String s)
    {
        // Nothing is saved unless a conversion listener is registered; the map saved then is the
        // one this object was given.
        if (AppsFlyerLib.conversionListener != null)
        {
            saveDeeplinkAttribution(attributionData);
            AppsFlyerLib.conversionListener.onAttributionFailure(s);
        }
    }

    AppsFlyerLib$3(AppsFlyerLib appsflyerlib, Map map, WeakReference weakreference)
    {
        lib = appsflyerlib;
        attributionData = map;
        contextRef = weakreference;
    }
}
