package com.belriza.util;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose callbacks all do nothing; override the ones needed.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
