/*
 * A mutable bean for one pointer within a touch event, holding its index, position, pressure,
 * radius and a type code. No setter clamps its value, so keeping x and y within 0..1 is up to
 * whoever fills the object in.
 */
package com.belriza.api.model;

/**
 * One pointer of a touch event; x and y are normalized to 0..1.
 */
public class CVMTouch {
    /**
     * The index of this pointer within its event; nothing here checks that indexes are unique.
     */
    private int index;
    private float x;
    private float y;
    private float pressure;
    private float radius;
    private int type;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
