/*
 * Wraps an app's JSON record and reads most properties on demand, with fallbacks for absent keys.
 * Width and height are plain fields that callers set; they are not read from the JSON. getIcon
 * returns an AppIcon stamped with this app's id, so its asset key is unique per app.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppInfo {

    public static final double DEFAULT_CONTENT_ASPECT = 0.5714285714285714d;

    protected JSONWrapper mData;

    /**
     * Not backed by the JSON; stays 0 until setWidth is called.
     */
    private int width;

    private int height;

    public AppInfo(JSONWrapper data) {
        mData = data;
    }

    public long getId() {
        return mData.getLong("id");
    }

    public String getName() {
        return mData.getString("name");
    }

    public String getCategory() {
        String category = mData.getString("category");
        return category == null ? "Games" : category;
    }

    public float getRating() {
        return (float) mData.getDouble("rating", 0.0);
    }

    public String getBundleId() {
        return mData.getString("bundle_id");
    }

    public boolean usesAccelerometer() {
        return mData.getBoolean("uses_accelerometer", false);
    }

    public int getOrientation() {
        return mData.getInt("orientation",0);
    }

    public AppIcon getIcon() {
        JSONWrapper icon = mData.getObject("icon");

        if (icon == null) {
            return null;
        }

        AppIcon appIcon = new AppIcon(icon);
        // Without this step the icon's asset key would use id 0. The assignment works because
        // appId is protected and both classes share a package.
        appIcon.appId = this.getId();
        return appIcon;
    }

    public boolean isLandscape() {
        int orientation = getOrientation();
        // Only 0 and 180 count as portrait; 90, 270 or any other value reports landscape.
        return !(orientation ==  0 || orientation == 180);
    }

    public double getContentAspect() {
        return mData.getDouble("content_aspect", DEFAULT_CONTENT_ASPECT);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
