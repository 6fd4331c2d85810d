// Stand-in for the TordeTec ad server: it answers bid requests from the inventory in the data file
// stand-ins/ads.json, chosen by the request's zone id and zone type (an HTML ad, a video ad with
// its file, or a streamed campaign); a zone with no matching ad answers an empty body, and the
// zone "error" a server error. It records the win, click, tracking and latency hits; a click
// redirects to the ad's store page, or to its "to" parameter.
package com.ember.host;

import org.json.JSONObject;

public class AdServer extends StandInServer {
    private final JSONObject inventory;

    public AdServer() {
        try {
            inventory = new JSONObject(dataFile("ads.json"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBidUrl() {
        return getBaseUrl() + "/2/bid";
    }

    public String getLatencyUrl() {
        return getBaseUrl() + "/latency.jpg";
    }

    @Override
    protected boolean readsBody(String path) {
        return path.equals("/2/bid");
    }

    @Override
    protected Reply answer(Request request, String rawQuery) throws Exception {
        switch (request.path) {
            case "/2/bid":
                JSONObject bid = new JSONObject(request.body);
                String zone = bid.optString("zid");
                if (zone.equals("error")) {
                    return json(500, "{}");
                }
                JSONObject ad = inventory.optJSONObject("zones").optJSONObject(zone);
                if (ad == null || !ad.optString("zone_type", "1").equals(bid.optString("zone_type"))) {
                    return json(200, "");
                }
                return json(200, ad.optJSONObject("ad").toString());
            case "/latency.jpg":
                return new Reply(200, "image/jpeg", new byte[5 * 1024]);
            case "/click":
                return new Reply(302, "text/plain", new byte[0], "Location", request.param("to") != null
                        ? request.param("to") : "https://play.google.com/store/apps/details?id=" + request.param("app"));
            case "/win":
            case "/track":
            case "/voxel":
                return json(200, "{\"ok\":true}");
            default:
                return request.path.startsWith("/files/") ? file(request.path.substring("/files/".length())) : json(404, "{}");
        }
    }
}
