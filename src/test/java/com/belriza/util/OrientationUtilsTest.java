/*
 * Checks OrientationUtils. normalizeDegrees maps angles into one turn: 360 gives 0, -90 gives 270
 * and 450 gives 90. On a wide display turned to ROTATION_270, the utils report 270 degrees,
 * landscape, and reverse landscape as the orientation to lock.
 */
package com.belriza.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OrientationUtilsTest {
    @Test
    public void normalizesDegreesIntoOneTurn() {
        assertEquals(0, OrientationUtils.normalizeDegrees(360));
        assertEquals(270, OrientationUtils.normalizeDegrees(-90));
        assertEquals(90, OrientationUtils.normalizeDegrees(450));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void reportsRotationInDegreesAndLocksIt() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        org.robolectric.Shadows.shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        OrientationUtils utils = new OrientationUtils(wm);

        assertEquals(270, utils.getDisplayRotation());
        assertEquals(true, utils.isLandscape());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, utils.getScreenOrientation());
    }
}
