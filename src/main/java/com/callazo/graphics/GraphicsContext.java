/*
 * Declares the drawing surface the program renders through: stroke and fill colours, line width
 * and cap, shapes, paths, images and centred text, plus transforms and clipping that saveState and
 * restoreState bracket.
 */
package com.callazo.graphics;

public interface GraphicsContext {
    /**
     * Stroke end styles: butt stops at the endpoint, while round and square extend past it by half
     * the line width.
     */
    public enum LineCap
    {
        butt,
        round,
        square
    }

    void setStrokeColor(int color);

    void setLineWidth(float width);

    void drawImage(CImage image, CRect destination);

    void strokePath(Path path);

    CImage getBitmap();

    void setFillColor(int color);

    void fillRect(CRect bounds);

    void strokeRect(CRect bounds);

    void saveState();

    void restoreState();

    void drawArc(float cx, float cy, float radius, float startAngle, float endAngle);

    void drawArc(Point center, float radius, float startAngle, float endAngle);

    void rotateBy(float degrees);

    void drawLine(float x1, float y1, float x2, float y2);

    void drawText(String text, CRect bounds, TextStyle textStyle, int color);

    void clip(CRect bounds);

    void fillEllipse(CRect bounds);

    void scaleBy(float x, float y);

    void translateBy(float tx, float ty);

    void strokeLines(Vector[] lines);

    void fillPath(Path path);

    void setLineCap(LineCap style);
}
