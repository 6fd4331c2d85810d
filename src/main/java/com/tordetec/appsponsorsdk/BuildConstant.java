package com.tordetec.appsponsorsdk;

/**
 * Build-time switches of the SDK.
 */
public class BuildConstant {
    /** Turns on the SDK's debug logging. */
    public static final boolean isDebugBuild = false;
}
