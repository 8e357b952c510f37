/*
 * A Field that, on top of the usual background, draws its unit name into the value area in the
 * label style, as Gauges uses for its FUEL and ALT headings.
 */
package com.callazo.widget;

import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;

public class Label extends Field {

    public Label(String heading, String unit) {
        super(heading, unit);
    }

    @Override
    public void drawBackground(GraphicsContext gc, Path path, TextStyle labelTextStyle, int color) {
        super.drawBackground(gc, path, labelTextStyle, color);
        gc.drawText(getUnitName(), this.valueBounds, labelTextStyle, color);
    }
}
