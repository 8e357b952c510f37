/*
 * Declares a mutable float rectangle given by its left, top, right and bottom edges, with width,
 * height, inset, translate and point containment.
 */
package com.callazo.graphics;

public interface CRect {
    float getWidth();

    float getHeight();

    CRect inset(float dx1, float dy1, float dx2, float dy2);

    CRect translate(float tx, float ty);

    void setBottom(float bottom);

    void setRight(float right);

    void setTop(float top);

    void setLeft(float left);

    float getLeft();

    float getTop();

    float getRight();

    float getBottom();

    boolean contains(CPoint cp);

}
