/*
 * Holds the text and layout rectangles of a labelled value: its label, its unit name and the
 * bounds of the whole field, its label and its value, all assigned from outside. drawBackground
 * writes the label into labelBounds, while draw paints nothing here and is left for subclasses.
 */
package com.callazo.widget;

import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;

class Field {

    protected String unitName;
    protected String label;
    protected CRect bounds;
    protected CRect labelBounds;
    protected CRect valueBounds;
    protected int currentColor = -1;

    public Field(String label, String unitName) {
        this.unitName = unitName;
        this.label = label;
    }

    public CRect getLabelBounds() {
        return labelBounds;
    }

    public void setLabelBounds(CRect labelBounds) {
        this.labelBounds = labelBounds;
    }

    public String getLabel() {
        return label;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setBounds(CRect bounds) {
        this.bounds = bounds;
    }

    public CRect getValueBounds() {
        return valueBounds;
    }

    public void setValueBounds(CRect valueBounds) {
        this.valueBounds = valueBounds;
    }

    public void draw(GraphicsContext gc, TextStyle valueTextStyle) {
    }

    /**
     * Draws the label with the given style and colour into labelBounds, which must be set
     * beforehand.
     */
    public void drawBackground(GraphicsContext gc, Path labelPath, TextStyle labelTextStyle, int labelColor) {
        gc.drawText(getLabel(), getLabelBounds(), labelTextStyle, labelColor);
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
