/*
 * Puts the GraphicsContext drawing calls onto an Android Canvas, using three Paints: one for fill,
 * one for stroke and one for text. Colour, width and cap settings stay on those Paints between
 * calls. Transforms and clips stay on the Canvas. setCanvas must be called before any drawing; the
 * bitmap is only needed for getBitmap().
 */
package com.callazo.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

@SuppressWarnings("UnusedDeclaration")
public class CanvasWrapper implements GraphicsContext {
    /**
     * Null until setCanvas is called; every drawing method dereferences it.
     */
    private Canvas canvas;
    /**
     * Starts as opaque white; drawImage and setFillColor change it.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint textPaint;
    /**
     * Scratch rectangle reused by drawArc and fillEllipse, so no RectF is allocated per call.
     */
    private final RectF rectF;
    private Bitmap bitmap;
    /**
     * Filled by drawText on each call to measure the current font.
     */
    private final Paint.FontMetrics fm;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public CanvasWrapper() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xffffffff);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);

        strokePaint.setAntiAlias(true);
        fillPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);

        rectF = new RectF();
        fm = new Paint.FontMetrics();

    }

    public Bitmap getAndroidBitmap() {
        return bitmap;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void drawImage(CImage image, CRect destination) {
        // Silently draws nothing unless both arguments are the Android types, because only those
        // can be cast for Canvas.
        if (!(destination instanceof AndroidRect) || !(image instanceof BitmapWrapper)) {
            return;
        }

        final Bitmap bm = ((BitmapWrapper) image).getBitmap();

        // After this, fills use opaque black until setFillColor is called again. The null source
        // rectangle scales the whole bitmap into the destination.
        fillPaint.setColor(0xFF000000);
        canvas.drawBitmap(bm, null, (AndroidRect)destination, fillPaint);
    }

    @Override
    public void strokePath(Path path) {
        canvas.drawPath((android.graphics.Path) path, strokePaint);
    }

    @Override
    public CImage getBitmap() {
        // Wraps the stored bitmap in a new wrapper each call; it is null when setBitmap was never
        // called.
        return new BitmapWrapper(bitmap);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    public void fillRect(CRect bounds) {
        canvas.drawRect(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom(), fillPaint);
    }

    public void strokeRect(CRect bounds) {
        canvas.drawRect(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom(), strokePaint);
    }

    public void saveState() {
        canvas.save();
    }

    public void restoreState() {
        canvas.restore();
    }

    public void setLineWidth(float width) {
        strokePaint.setStrokeWidth(width);
    }

    /**
     * Any value other than round or square gives butt ends.
     */
    public void setLineCap(LineCap style) {
        switch (style) {
            case round:
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                break;
            case square:
                strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                break;
            default:
                strokePaint.setStrokeCap(Paint.Cap.BUTT);
                break;

        }
    }

    public void drawArc(float cx, float cy, float radius, float startAngle, float endAngle) {
        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas takes a sweep, so the end angle becomes the difference: start 30 and end 120 give
        // a 90-degree sweep.
        canvas.drawArc(rectF, startAngle, endAngle - startAngle, false, strokePaint);
    }

    public void drawArc(Point center, float radius, float startAngle, float endAngle) {
        drawArc(center.getX(), center.getY(), radius, startAngle, endAngle);
    }

    public void rotateBy(float degrees) {
        canvas.rotate(degrees);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, strokePaint);
    }

    public void drawText(String text, CRect r, TextStyle textStyle, int color) {
        textPaint.setColor(color);

        float x;
        // The x coordinate is the anchor for the chosen Paint alignment: the left edge, the right
        // edge, or the midpoint for centre.
        switch (textStyle.getAlignment()) {
            case center:
                textPaint.setTextAlign(Paint.Align.CENTER);
                x = (r.getLeft() + r.getRight()) / 2;
                break;
            case right:
                textPaint.setTextAlign(Paint.Align.RIGHT);
                x = r.getRight();
                break;
            default:
                textPaint.setTextAlign(Paint.Align.LEFT);
                x = r.getLeft();
                break;
        }

        textPaint.setTypeface(AndroidTextStyle.getTextStyle(textStyle).getTypeFace());
        // Uses the raw float size, not the rounded pixels that the factory uses when measuring.
        textPaint.setTextSize(textStyle.getSize());

        textPaint.getFontMetrics(fm);

        // Center the text vertically within the bounds
        canvas.drawText(text, x, (r.getTop() + r.getBottom()) / 2 - (fm.bottom + fm.top) / 2, textPaint);
    }

    public void clip(CRect bounds) {
        // Intersects with the current clip; only restoreState after a matching saveState widens it
        // again.
        canvas.clipRect(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom());
    }

    public void fillEllipse(CRect bounds) {
        rectF.set(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom());
        canvas.drawOval(rectF, fillPaint);
    }

    public void scaleBy(float x, float y) {
        canvas.scale(x, y);
    }

    public void translateBy(float dx, float dy) {
        canvas.translate(dx, dy);
    }

    public void strokeLines(Vector[] vectors) {
        // Each vector is drawn as its own segment, so the vectors need not join.
        for (Vector v : vectors) {
            canvas.drawLine(v.x1, v.y1, v.x2, v.y2, strokePaint);
        }
    }

    @Override
    public void fillPath(Path path) {
        canvas.drawPath((android.graphics.Path) path, fillPaint);
    }
}
