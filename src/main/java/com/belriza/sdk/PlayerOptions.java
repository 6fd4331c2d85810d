/*
 * Holds the stream settings sent when a session connects. PlayerEngine fills it in, and toJSON
 * turns it into the body of the native connection message.
 */
package com.belriza.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerOptions {
    private String protocol;
    /**
     * Zero means unset; toJSON leaves zero or negative values out.
     */
    private int frameRate, sliceMaxSize, bitRate;
    /**
     * Boxed so that null can mean not specified, apart from an explicit false.
     */
    private Boolean intra;
    private String fecType;
    private int width, height;

    public String getProtocol() {
        return this.protocol;
    }

    public void setProtocol(String val) {
        this.protocol = val;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public void setFrameRate(int val) {
        this.frameRate = val;
    }

    public int getSliceMaxSize() {
        return this.sliceMaxSize;
    }

    public void setSliceMaxSize(int val) {
        this.sliceMaxSize = val;
    }

    public int getBitRate() {
        return this.bitRate;
    }

    public void setBitRate(int val) {
        this.bitRate = val;
    }

    public Boolean getIntra() {
        return this.intra;
    }

    public void setIntra(Boolean val) {
        this.intra = val;
    }

    public String getFecType() {
        return this.fecType;
    }

    public void setFecType(String val) {
        this.fecType = val;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int val) {
        this.width = val;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int val) {
        this.height = val;
    }

    /**
     * Writes only the fields that are set: non-null strings and Booleans and positive numbers.
     * Width and height are written as a pair, so setting only one of them sends neither. For
     * example, width 1080 with height 0 omits both keys.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        if (protocol != null) {
            obj.put("protocol", protocol);
        }
        if (frameRate > 0) {
            obj.put("frame_rate", frameRate);
        }
        if (sliceMaxSize > 0) {
            obj.put("slice_max_size", sliceMaxSize);
        }
        if (bitRate > 0) {
            obj.put("bit_rate", bitRate);
        }
        if (intra != null) {
            obj.put("intra", intra);
        }
        if (fecType != null) {
            obj.put("fec_type", fecType);
        }
        if (width > 0 && height > 0) { // Only send width and height if both have sane values
            obj.put("width", this.width);
            obj.put("height", this.height);
        }
        return obj;
    }
}
