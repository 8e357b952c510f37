/*
 * Maps a platform-neutral TextStyle to an Android typeface and a whole pixel size, caching both.
 * getTextStyle returns one shared wrapper per equal TextStyle. getTypeFace builds a typeface from
 * the font family and style once and reuses it for any later style with the same family and style.
 */
package com.callazo.graphics;

import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.HashMap;

public class AndroidTextStyle {
    /**
     * Keyed by TextStyle.getStyleBits(), so styles that differ only in size or alignment share one
     * typeface.
     */
    private final static SparseArray<Typeface> typeFaces = new SparseArray<Typeface>();
    /**
     * Keyed by TextStyle equality: family, style, exact size and alignment.
     */
    private final static HashMap<TextStyle, AndroidTextStyle> styleMap = new HashMap<TextStyle, AndroidTextStyle>();
    private final int pixels;

    protected Typeface typeFace;

    protected final TextStyle textStyle;

    protected AndroidTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        // Rounds half up for positive sizes: 16.4 gives 16 and 16.5 gives 17.
        this.pixels = (int)(textStyle.getSize() + .5f);
    }

    public static AndroidTextStyle getTextStyle(TextStyle textStyle) {
        // Creates the wrapper on the first request for a style; later requests return the stored
        // one.
        if (!styleMap.containsKey(textStyle))
            styleMap.put(textStyle, new AndroidTextStyle(textStyle));

        return styleMap.get(textStyle);
    }

    public Typeface getTypeFace() {
        Typeface typeFace = typeFaces.get(textStyle.getStyleBits());
        if (typeFace == null) {
            switch (textStyle.getFontFamily()) {
                case monospaced:
                    typeFace = Typeface.MONOSPACE;
                    break;
                case sans_serif:
                    typeFace = Typeface.SANS_SERIF;
                    break;
                case serif:
                    typeFace = Typeface.SERIF;
                    break;
                default:
                    typeFace = Typeface.DEFAULT;
                    break;
            }

            // Both bits are set for bold_italic, so Typeface.create gets BOLD|ITALIC.
            int style = 0;
            switch (textStyle.getFontStyle()) {
                case bold_italic:
                    style |= Typeface.BOLD;
                    style |= Typeface.ITALIC;
                    break;
                case italic:
                    style |= Typeface.ITALIC;
                    break;
                case bold:
                    style |= Typeface.BOLD;
                    break;
                default:
                    break;
            }

            typeFace = Typeface.create(typeFace, style);
            typeFaces.put(textStyle.getStyleBits(), typeFace);
        }

        return typeFace;
    }

    public int getPixels() {
        return pixels;
    }


}
