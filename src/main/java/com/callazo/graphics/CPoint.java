/*
 * An immutable x, y pair: the constructor fixes both values, which are only read afterwards.
 */
package com.callazo.graphics;

/**
 * A position in view coordinates.
 */
public class CPoint {
    private final float x;
    private final float y;

    public CPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
