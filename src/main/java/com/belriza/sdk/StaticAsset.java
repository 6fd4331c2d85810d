/*
 * Pairs each shared image with a cache key and a path on the API host, and builds the full URL
 * from that path on demand.
 */
package com.belriza.sdk;

import com.belriza.api.ApiClient;

/**
 * Images that every session uses, fetched from the Voxel host once at initialization and cached
 * under their key.
 */
public enum StaticAsset {
    SESSION_CLOSE_BUTTON("session_close_button", "/static/session_close_button.png");

    private final String mAssetKey;
    private final String mPath;

    StaticAsset(String assetKey, String path) {
        mAssetKey = assetKey;
        mPath = path;
    }

    public String getAssetKey() {
        return mAssetKey;
    }

    /**
     * Resolved against the base URI on each call; the leading slash makes the path replace any
     * path the base carries.
     */
    public String getRemoteURL() {
        return ApiClient.getBaseURI().resolve(mPath).toString();
    }
}
