/*
 * Adapts Android's RectF to CRect, so one object can go straight to Canvas calls. Setters change
 * this rect's edges in place, while inset and translate leave it untouched and return new
 * AndroidRect objects.
 */
package com.callazo.graphics;

import android.graphics.RectF;

/**
 * {@link CRect} on Android's RectF, so the canvas can draw into it directly. inset and translate
 * give new rects.
 */
public class AndroidRect extends RectF implements CRect {

    public AndroidRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    @Override
    public float getWidth() {
        return width();
    }

    @Override
    public float getHeight() {
        return height();
    }

    @Override
    public CRect inset(float dx1, float dy1, float dx2, float dy2) {
        // Each edge moves inward by its own amount: inset(1, 2, 3, 4) on (0, 0, 10, 10) gives (1,
        // 2, 7, 6). Negative amounts grow the rect.
        return new AndroidRect(left + dx1, top + dy1, right - dx2, bottom - dy2);
    }

    @Override
    public CRect translate(float tx, float ty) {
        return new AndroidRect(left + tx, top + ty, right + tx, bottom + ty);
    }

    @Override
    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    @Override
    public void setRight(float right) {
        this.right = right;
    }

    @Override
    public void setTop(float top) {
        this.top = top;
    }

    @Override
    public void setLeft(float left) {
        this.left = left;
    }

    @Override
    public float getLeft() {
        return left;
    }

    @Override
    public float getTop() {
        return top;
    }

    @Override
    public float getRight() {
        return right;
    }

    @Override
    public float getBottom() {
        return bottom;
    }

    @Override
    public boolean contains(CPoint cp) {
        // RectF counts the left and top edges as inside but not the right and bottom ones, and an
        // empty rect contains no point.
        return contains(cp.getX(), cp.getY());
    }
}
