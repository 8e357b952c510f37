/*
 * Text view whose background is a filled rounded rectangle following the text bounds instead of
 * the full view bounds, rebuilt on each setBounds.
 */
package com.callazo.widget;

import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;

class RoundedTextView extends TextView  {

    protected Path roundedRect;
    
    public RoundedTextView(TextStyle textStyle, String text, GraphicsFactory factory) {
        super(textStyle, text, factory);
    }
    
    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);
        roundedRect = getFactory().createPath();
        // Corner radius in both axes equals the padding.
        roundedRect.addRoundedRect(textBounds, padding, padding);
    }

    @Override
    public float getPreferredHeight() {
        // Allows the text size plus four paddings, e.g. size 20 and padding 5 give 40.
        return textStyle.getSize() + getPadding()*4;
    }

    @Override
    public void drawBackground(GraphicsContext gc) {   // fill the rounded rectangle
        gc.setFillColor(getBackgroundColor());
        gc.fillPath(roundedRect);
    }

}
