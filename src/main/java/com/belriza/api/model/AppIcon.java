/*
 * Read-only view over an icon's JSON that reports its size, with 0 for missing values, its URL
 * from a nested icon object, and an asset key built from the owning app's id.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppIcon {
	
	private JSONWrapper mData;
	
	// set in AppInfo#getIcon
	protected long appId;
	
	public AppIcon(JSONWrapper data) {
		mData = data;
	}

	public long getAppId() {
        return appId;
    }

    public int getWidth() {
		return mData.getInt("width", 0);
	}
	
	public int getHeight() {
        return mData.getInt("height", 0);
	}
	
	public String getAssetKey() {
		// Example: an app id of 42 gives app_icon_42.
		return String.format("app_icon_%d", getAppId());
	}
	
	public String getURL() {
        JSONWrapper icon = mData.getObject("icon");
        return icon == null ? null : icon.getString("url");
	}
	
}
