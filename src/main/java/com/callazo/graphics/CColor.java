package com.callazo.graphics;

/**
 * A color as an ARGB int, packed as Android does.
 */
public abstract class CColor {
    public abstract int getArgb();

    public static int argb(int alpha, int red, int green, int blue) {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static int rgb(int red, int green, int blue) {
        return argb(0xFF, red, green, blue);
    }
}
