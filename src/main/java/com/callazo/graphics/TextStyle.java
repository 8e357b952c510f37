/*
 * Holds a mutable font description: family, style, float size and alignment. It is used as a cache
 * key and as a source of a rounded pixel size. Equality covers all four fields. The hash and the
 * style bits cover fewer fields, so the typeface cache can share entries across sizes.
 */
package com.callazo.graphics;

public class TextStyle {
    /**
     * A shared instance; calling its setters changes it for every user.
     */
    public static final TextStyle DEFAULT = new TextStyle(FontFamily.systemDefault, FontStyle.normal, Alignment.center, 16);

    private FontFamily fontFamily;
    private FontStyle fontStyle;
    private float size;
    private Alignment alignment;

    /**
     * Computed only in the constructor; setSize does not update it, so 15.6 gives 16 until a new
     * style is made.
     */
    protected int pixels;

    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public float getSize() {
        return size;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public int getStyleBits() {
        // The family ordinal is in the low byte and the style is shifted by 8: serif bold gives 1
        // | 256 = 257.
        return fontFamily.ordinal() | (fontStyle.ordinal() << 8);
    }

    public void setFontFamily(FontFamily fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public TextStyle(FontFamily fontFamily, FontStyle fontStyle, Alignment alignment, float size) {
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        this.size = size;
        this.alignment = alignment;

        pixels = (int)(0.5f + size);
    }

    public TextStyle(Alignment alignment, float size) {
        this(FontFamily.systemDefault, FontStyle.normal, alignment, size);
    }
    public TextStyle(float size) {
        this(FontFamily.systemDefault, FontStyle.normal, Alignment.center, size);
    }

    @Override
    public int hashCode() {
        // Truncates the size (16.7 counts as 16) and ignores alignment; equal styles still hash
        // equally. Because the setters change these fields, a style used as a map key must not be
        // mutated afterwards.
        return ((int)size) + (fontStyle.ordinal() << 8) + (fontFamily.ordinal() << 16);
    }

    @Override
    public boolean equals(Object o) {
        // Size is compared as an exact float, so 16.0 and 16.0001 are different keys.
        return (o instanceof TextStyle) && ((TextStyle)o).fontFamily==fontFamily &&
                ((TextStyle)o).fontStyle==fontStyle &&
                ((TextStyle)o).size==size &&
                ((TextStyle)o).alignment.equals(alignment);
    }

    @Override
    public String toString() {
        return "TextStyle[" + fontFamily.toString() + ", " + fontStyle.toString() + ", size: " + size ;
    }

    public int getPixels() {
        return pixels;
    }

    public enum FontStyle {
        normal,
        bold,
        italic,
        bold_italic
    }

    public enum FontFamily {
        systemDefault,
        serif,
        sans_serif,
        monospaced
    }

    public enum Alignment {
        left,
        right,
        center
    }
}
