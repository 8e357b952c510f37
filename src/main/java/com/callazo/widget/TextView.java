package com.callazo.widget;

import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;

/**
 * A {@link CView} that displays a single block of horizontally and vertically centred text
 */
public class TextView extends CView {
    private static final int PADDING = 4;  // padding in points, actual is scaled by ppi
    protected CRect textBounds;

    protected int textColor =  -16777216;
    protected TextStyle textStyle;
    protected String text;
    protected int padding;

    public TextView(TextStyle textStyle, String text, GraphicsFactory factory) {
        super(factory);

        this.textStyle = textStyle;
        this.text = text;

        // Rounded up so padding is a whole number of pixels, never less than the scaled amount.
        padding = (int) Math.ceil(getFactory().pointsToPixels(PADDING));
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);
        // Spare space is split equally on both sides. When the text is larger than the bounds, the
        // insets clamp to 0 and textBounds fills the bounds.
        float hdiff = (bounds.getWidth() - getTextRectWidth())/2;
        if (hdiff < 0) hdiff = 0;
        float vDiff = (bounds.getHeight() - getTextRectHeight())/2;
        if (vDiff < 0) vDiff = 0;
        textBounds = bounds.inset(hdiff, vDiff, hdiff, vDiff);
    }

    protected float getTextRectHeight() {
        return textStyle.getSize() + (padding * 2);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void draw(GraphicsContext gc) {
        // textBounds is set only by setBounds, so draw must follow it. A later setPadding takes
        // effect only at the next setBounds.
        gc.drawText(getText(), textBounds, textStyle, textColor);
    }

    /**
     * Includes padding on each side; getPreferredWidth adds it again. With 10 characters at size
     * 16 and padding 4, this is 80 + 8 = 88 and the preferred width is 96.
     */
    protected float getTextRectWidth() {
        // estimate each character as half the font size wide
        return (float)Math.ceil(getText().length() * getTextStyle().getSize()/2) + (padding * 2);
    }

    /**
     * Get the preferred width of this text view
     *
     * @return the preferred width in pixels
     */
    @Override
    public float getPreferredWidth() {
        return getTextRectWidth() + (padding * 2);
    }

    /**
     * Get the preferred height of this view
     *
     * @return the preferred height in pixels
     */
    @Override
    public float getPreferredHeight() {
        return getTextRectHeight() + (getPadding() * 2);
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }
}
