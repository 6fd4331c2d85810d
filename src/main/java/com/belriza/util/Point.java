/*
 * A bare two-coordinate position in public float fields, with no behaviour.
 */
package com.belriza.util;

/**
 * A mutable point; touch positions are normalized to 0..1, so the coordinates are floats.
 */
public class Point {
    public float x;
    public float y;
}
