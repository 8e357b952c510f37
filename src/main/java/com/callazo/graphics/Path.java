/*
 * Declares a platform-neutral drawing path built from moves, lines, arcs and rounded rectangles,
 * which closePath then closes.
 */
package com.callazo.graphics;

public interface Path {

    void addRoundedRect(CRect bounds, float rx, float ry);

    void moveTo(float x, float y);

    void lineTo(float x, float y);

    void addArc(float cx, float cy, float radius, float angle, float sweep);

    void closePath();
}
