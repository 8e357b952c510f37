package com.callazo.graphics;

/**
 * A drawing position, such as the centre of an arc.
 */
public class Point extends CPoint {
    public Point(float x, float y) {
        super(x, y);
    }
}
