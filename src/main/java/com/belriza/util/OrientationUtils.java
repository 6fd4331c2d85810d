/*
 * Reads the default display of the given window manager. It tells whether the display is wider
 * than tall and how far it is turned from its natural position. getScreenOrientation combines the
 * two into the ActivityInfo constant that locks the screen where it is now.
 */
package com.belriza.util;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Reads the display's orientation and rotation.
 */
public class OrientationUtils {
    private final Display mDisplay;

    public OrientationUtils(WindowManager windowManager) {
        mDisplay = windowManager.getDefaultDisplay();
    }

    public boolean isLandscape() {
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        // A square display counts as portrait, because the comparison is strict.
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * @return the display's rotation in degrees: 0, 90, 180 or 270
     */
    public int getDisplayRotation() {
        switch (mDisplay.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * @return the ActivityInfo.SCREEN_ORIENTATION_* value that locks the current orientation
     */
    public int getScreenOrientation() {
        int rotation = getDisplayRotation();
        // A device whose natural orientation is landscape reports landscape at 0 and 180 degrees.
        boolean naturalLandscape = isLandscape() == (rotation == 0 || rotation == 180);
        boolean landscape = isLandscape();
        // Worked cases: a naturally portrait phone at 270 degrees is landscape and counts as
        // reversed, so it locks to reverse landscape. A naturally landscape tablet at 90 degrees
        // is portrait and also reversed, so it locks to reverse portrait.
        boolean reversed = naturalLandscape ? (rotation == 90 || rotation == 180) : (rotation == 180 || rotation == 270);
        if (landscape) {
            return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * @return the angle in degrees brought into [0, 360)
     */
    public static int normalizeDegrees(int degrees) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90, which is shifted to 270;
        // 450 becomes 90.
        int result = degrees % 360;
        return result < 0 ? result + 360 : result;
    }
}
