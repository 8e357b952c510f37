/*
 * Adapts android.graphics.Path to the Path interface; rounded rectangles need AndroidRect bounds,
 * and each arc is fitted to the square around its centre and radius.
 */
package com.callazo.graphics;

public class AndroidPath extends android.graphics.Path implements Path {
    public void addRoundedRect(CRect bounds, float rx, float ry) {
        addRoundRect((AndroidRect)bounds, rx, ry, Direction.CW);
    }

    public void addArc(float cx, float cy, float radius, float startAngle, float endAngle) {
        arcTo(cx - radius, cy - radius, cx + radius, cy + radius, startAngle, endAngle, false);
    }

    public void closePath() {
        close();
    }
}
