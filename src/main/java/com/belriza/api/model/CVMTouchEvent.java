/*
 * Collects the pointers of one touch event in the order they are added.
 */
package com.belriza.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The touches of one touch event, one for each active pointer.
 */
public class CVMTouchEvent {
    private final List<CVMTouch> touches = new ArrayList<CVMTouch>();

    public void addTouch(CVMTouch touch) {
        touches.add(touch);
    }

    public List<CVMTouch> getTouches() {
        // Returns the live list rather than a copy, so callers can change it.
        return touches;
    }
}
