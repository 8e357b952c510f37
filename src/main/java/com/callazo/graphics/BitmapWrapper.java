/*
 * Lets an Android Bitmap pass through code that only knows CImage; getBitmap hands it back for
 * drawing.
 */
package com.callazo.graphics;

import android.graphics.Bitmap;

/**
 * {@link CImage} holding an Android bitmap.
 */
public class BitmapWrapper implements CImage {
    private final Bitmap bitmap;

    public BitmapWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
