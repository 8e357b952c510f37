/*
 * Supplies the Android versions of the drawing types: paths, rectangles, offscreen image buffers,
 * text measurement, screen size and point-to-pixel scaling. One shared instance fixes a density
 * factor at construction from the display's shorter edge and keeps one reusable Paint for text
 * measurement. Image loading is handed to the app delegate.
 */
package com.callazo.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.callazo.ui.BlueMAXAppDelegate;

@dagger.Module
public class AndroidGraphicsFactory implements GraphicsFactory {
    private static AndroidGraphicsFactory singleton;
    private final float density;
    private final Paint paint;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AndroidGraphicsFactory getFactory() {
        if (singleton == null) {
            singleton = new AndroidGraphicsFactory();
        }

        return singleton;
    }


    private AndroidGraphicsFactory() {
        // Example: a 1080x1920 portrait screen gives 1080/768 = 1.40625, and the same screen in
        // landscape gives the same factor.
        final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Scale relative to a 768 pixel short screen edge
        if (dm.heightPixels < dm.widthPixels)
            density = ((float)dm.heightPixels)/ 768.0f;
        else
            density = ((float)dm.widthPixels)/ 768.0f;

        paint = new Paint();
    }

    @Override
    public Path createPath() {
        return new AndroidPath();
    }

    @Override
    public CRect getRect(float left, float top, float right, float bottom) {
        return new AndroidRect(left, top, right, bottom);
    }

    @Override
    public GraphicsContext getImageBuffer(int width, int height) {
        // The wrapper holds the bitmap for getBitmap() and the canvas that draws into that bitmap,
        // so drawing on the context fills the returned image.
        final CanvasWrapper canvasWrapper = new CanvasWrapper();
        final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasWrapper.setBitmap(bm);

        Canvas canvas = new Canvas(bm);
        canvasWrapper.setCanvas(canvas);

        return canvasWrapper;
    }

    @Override
    public CRect getTextBounds(String text, TextStyle textStyle) {
        // Reuses the shared Paint, so the text size is the style's rounded pixel count, not its
        // raw float size.
        final AndroidTextStyle androidTextStyle = AndroidTextStyle.getTextStyle(textStyle);
        paint.setTypeface(androidTextStyle.getTypeFace());
        paint.setTextSize(androidTextStyle.getPixels());

        // Get result
        final Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        // Only the width and height are kept, and the rectangle is moved to the origin, so
        // baseline offsets are dropped.
        return new AndroidRect(0, 0, rect.width(), rect.height());
    }

    @Override
    public CRect getScreenBounds() {
        // Reads the metrics on every call instead of caching them, so the result follows the
        // current display size.
        final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new AndroidRect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    @Override
    public int pointsToPixels(float points) {
        // Rounds up, so 16 points at density 1.40625 gives 22.5, which becomes 23 pixels.
        return (int) Math.ceil(density * points);
    }

    @Override
    public float textFactor() {
        return 1f;
    }

    @Override
    public CImage loadImage(String filename) {
        return BlueMAXAppDelegate.getDelegate().loadImage(filename);
    }
}
