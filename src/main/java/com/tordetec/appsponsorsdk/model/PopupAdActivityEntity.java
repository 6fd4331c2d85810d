/*
 * Mutable holder for the HTML ad's display data, set field by field and read through matching
 * getters, on top of what AdActivityEntity carries.
 */
package com.tordetec.appsponsorsdk.model;

/**
 * What PopupAdActivity is started with: the HTML ad, its size in dp and orientation.
 */
public class PopupAdActivityEntity extends AdActivityEntity {
    /**
     * Unset fields keep Java defaults: zero for the ints and null for the strings. So
     * externalArguments is null, not "", until its setter runs.
     */
    private int orientation;
    /**
     * Width and height are in dp. Convert them, for example with Dips.asIntPixels, before sizing
     * anything in pixels.
     */
    private int width;
    private int height;
    private String html;
    private String externalArguments;

    /** @return a Configuration.ORIENTATION_* value */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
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

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /** @return the external arguments as a JSON string, "" when there are none */
    public String getExternalArguments() {
        return externalArguments;
    }

    public void setExternalArguments(String externalArguments) {
        this.externalArguments = externalArguments;
    }
}
