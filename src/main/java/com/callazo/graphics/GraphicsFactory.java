/*
 * Declares the platform factory for paths, rectangles, offscreen drawing buffers, text
 * measurement, screen size, point-to-pixel scaling and image loading.
 */
package com.callazo.graphics;

public interface GraphicsFactory {

    Path createPath();
    CRect getRect(float left, float top, float right, float bottom);
    GraphicsContext getImageBuffer(int width, int height);
    CRect getTextBounds(String text, TextStyle textStyle);
    CRect getScreenBounds();
    int pointsToPixels(float size);
    float textFactor();

    CImage loadImage(String filename);
}
