package com.callazo.widget;

import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;

/**
 * A text row across the whole box, drawn in the current color. The text changes at run time, so it
 * is drawn with the values and not into the cached background.
 */
public class Heading extends Field {

    public Heading(String label) {
        super(label, "");
    }

    @Override
    public void draw(GraphicsContext gc, TextStyle textStyle) {
        if (bounds != null)
            gc.drawText(label, bounds, textStyle, currentColor);
    }

    @Override
    public void drawBackground(GraphicsContext gc, Path labelPath, TextStyle labelTextStyle, int labelColor) {
    }
}
