/*
 * Detects Play services by asking the package manager for its package info. A successful lookup
 * means installed. NameNotFoundException means absent, and that case is logged as a warning.
 */
package com.tordetec.appsponsorsdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Checks that Google Play services, which gives the advertising id, is installed.
 */
public class GooglePlayServicesChecker {
    private static final String TAG = "TORDETEC." + GooglePlayServicesChecker.class.getSimpleName();
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * @return true when Google Play services is installed; otherwise a warning is logged
     */
    public static boolean checkPlayServices(Activity activity) {
        try {
            // Flags 0 asks for basic info only. The result is unused, because only whether the
            // lookup throws matters.
            activity.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Google Play services is not installed; the advertising id is not available");
            return false;
        }
    }
}
