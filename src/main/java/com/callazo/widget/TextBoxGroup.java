/*
 * Lays out a vertical stack of label/value rows, one per Field, all the same size. The row size is
 * fixed in the constructor from the widest label, the given text width, and the padding, border
 * and corner radius converted to pixels. drawBackground gives every field the same rectangles and
 * one rounded-rect path, moving the context down one row between fields. draw steps the same way,
 * so values land in those rows. Validity and animation reach only the fields that are Value
 * instances.
 */
package com.callazo.widget;

import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;

public class TextBoxGroup extends CView implements Animatable {
    static final int BORDER_COLOR = -1;
    static final int LABEL_COLOR = -1;
    static final int BORDER_WIDTH = 1;
    static final int CORNER_RADIUS = 4;
    static final int PADDING = 4;
    protected int borderColor;
    protected int labelColor;

    protected float borderWidth = BORDER_WIDTH;
    protected float cornerRadius = CORNER_RADIUS;
    protected float paddingLeft = PADDING;
    protected float paddingRight = PADDING;
    protected float paddingTop = PADDING;
    protected float paddingBottom = PADDING;
    protected CRect textBounds;
    private final TextStyle textStyle;
    private final TextStyle labelTextStyle;
    private final Field[] fields;
    private final float labelWidth;
    private final float width;
    private final float height;

    public TextBoxGroup(TextStyle textStyle, TextStyle labelTextStyle, float textWidth, GraphicsFactory factory, Field... fields) {
        super(factory);

        this.textStyle = textStyle;
        this.labelTextStyle = labelTextStyle;
        this.fields = fields;
        float w = 0;
        // The point-based defaults above are replaced with pixel sizes before the size sums below
        // use them.
        borderWidth = factory.pointsToPixels(BORDER_WIDTH);
        cornerRadius = factory.pointsToPixels(CORNER_RADIUS);
        float f = factory.pointsToPixels(PADDING);
        paddingTop = paddingRight = paddingLeft = paddingBottom = f;

        // labelWidth is the widest label measured in labelTextStyle, or 0 when there are no
        // fields.
        for (Field f1 : fields) {
            CRect b = factory.getTextBounds(f1.getLabel(), labelTextStyle);
            if (b.getWidth() > w) {
                w = b.getWidth();
            }
        }
        labelWidth = w;

        // note that if we're using this to generate backgrounds, we'll need to subtract
        // the corner radii from each of the label and value areas
        width = labelWidth + textWidth + paddingLeft + paddingRight + borderWidth * 4 + cornerRadius * 2;
        height = textStyle.getSize() + paddingTop + paddingBottom + borderWidth * 2 + cornerRadius * 2;

        borderColor = BORDER_COLOR;
        labelColor = LABEL_COLOR;
    }

    @Override
    public float getPreferredWidth() {
        return width;
    }

    @Override
    public float getPreferredHeight() {
        // Each field takes one row, so with no fields the preferred height is 0.
        return fields.length * height;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public float getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public float getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public float getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public void draw(GraphicsContext gc) {
        super.draw(gc);
        gc.saveState();
        for (Field field : fields) {
            field.draw(gc, textStyle);
            // Rows are stacked by moving the context down, and restoreState returns it to the
            // first row afterwards.
            gc.translateBy(0, height);
        }
        gc.restoreState();
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);
        textBounds = bounds.inset(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void drawBackground(GraphicsContext gc) {
        gc.saveState();

        // outer is one row at the top-left of the bounds; later rows reuse it while the context is
        // shifted down.
        CRect outer = factory.getRect(bounds.getLeft(), bounds.getTop(), bounds.getLeft() + width, bounds.getTop() + height);
        // With insets given as left, top, right and bottom, the label rectangle starts after the
        // left padding and border and is labelWidth plus one border width wide.
        CRect labelRect = outer.inset(paddingLeft + borderWidth, paddingTop + borderWidth,
                width - labelWidth - paddingLeft - borderWidth * 2, paddingBottom + borderWidth);
        // The value rectangle starts after the label area, padding, border and corner radius, and
        // it works out to textWidth plus one border width wide.
        CRect valueRect = outer.inset(labelRect.getWidth() + paddingLeft + borderWidth + cornerRadius,
                paddingTop + borderWidth + cornerRadius, paddingRight + cornerRadius + borderWidth, paddingBottom + borderWidth + cornerRadius);

        Path roundRect = factory.createPath();
        roundRect.addRoundedRect(valueRect, cornerRadius, cornerRadius);

        for (Field field : fields) {
            // Each field gets the same rectangles; its row comes only from the translation after
            // it is drawn.
            field.setBounds(outer);
            field.setValueBounds(valueRect);
            field.setLabelBounds(labelRect);

            gc.setStrokeColor(borderColor);
            gc.setLineWidth(borderWidth);

            field.drawBackground(gc, roundRect, labelTextStyle, labelColor);
            gc.translateBy(0, height);
        }

        gc.restoreState();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void setValid(boolean valid) {
        for (Field f : fields) {
            // Fields that are not Value instances ignore validity, and animate below filters the
            // same way.
            if (f instanceof Value) {
                ((Value)f).setValid(valid);
            }
        }
    }

    @Override
    public void animate(float progress) {
        for (Field f : fields) {
            if (f instanceof Value) {
                ((Value)f).animate(progress);
            }
        }
    }

    /**
     * Shifts the rectangle in place by changing all four edges, so its size is kept.
     */
    public static void translate(CRect rect, float x, float y) {
        rect.setLeft(rect.getLeft() + x);
        rect.setRight(rect.getRight() + x);
        rect.setTop(rect.getTop() + y);
        rect.setBottom(rect.getBottom() + y);
    }
}
