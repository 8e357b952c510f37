/*
 * Wraps a packed ARGB colour int as a CColor, using that int as its hash code and its equality
 * key, so equal values compare equal.
 */
package com.callazo.graphics;

public class AndroidColor extends CColor {
    private int color;

    public AndroidColor(int color) {
        super();
        this.color = color;
    }

    @Override
    public int hashCode() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof AndroidColor) && (this.color == ((AndroidColor)o).color);
    }

    @Override
    public int getArgb() {
        return color;
    }
}
