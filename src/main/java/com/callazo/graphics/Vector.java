package com.callazo.graphics;

/**
 * A line from (x1, y1) to (x2, y2).
 */
public class Vector {
    public float x1, y1, x2, y2;
}
