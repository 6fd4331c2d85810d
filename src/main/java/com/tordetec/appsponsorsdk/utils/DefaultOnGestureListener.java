package com.tordetec.appsponsorsdk.utils;

import android.view.GestureDetector;

/**
 * A gesture listener that ignores every gesture; override the ones needed.
 */
public class DefaultOnGestureListener extends GestureDetector.SimpleOnGestureListener {
}
