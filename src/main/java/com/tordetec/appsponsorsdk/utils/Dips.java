/*
 * Converts dp to whole pixels using the screen density.
 */
package com.tordetec.appsponsorsdk.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class Dips {
    public static int asIntPixels(float dips, Context context) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 gives
        // 5 rather than 4.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
