/*
 * Shows one number in a rounded box with a light grey background and dark text, sizing its width
 * from a digit count and the text size rather than from the text currently shown.
 */
package com.callazo.widget;

import com.callazo.graphics.CColor;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;

import java.util.Locale;

public class ValueView extends RoundedTextView
{
    protected int precision = 1;
    protected int digits = 5;
    protected float value;

    public ValueView(TextStyle textStyle, int digits, int precision, GraphicsFactory graphicsFactory)
    {
        super(textStyle, null, graphicsFactory);
        this.precision = precision;
        this.digits = digits;
        setBackgroundColor(CColor.argb(255, 224, 224, 224));
        setTextColor(CColor.argb(255, 16, 16, 16));
    }

    /**
     * Allows half the text size per digit, rounded up, plus padding on both sides; for example, 5
     * digits at size 20 give 50 + 2 * padding.
     */
    @Override
    protected float getTextRectWidth() { return (float)Math.ceil(digits * getTextStyle().getSize()/2f) + 2 * padding; }

    @Override
    public float getPreferredWidth() { return (float)Math.ceil(digits * getTextStyle().getSize()/2f + getPadding() * 4); }

    /**
     * Precision 0 or below scales by 10^precision and rounds, so precision -1 shows 1234 as "123";
     * a positive precision gives that many decimals with a period.
     */
    @Override
    public String getText()
            {return precision <= 0 ? String.format(Locale.US, "%d", Math.round((value * Math.pow(10, precision)))) : String.format(Locale.US, "%." + precision + "f", value);}

    public int getPrecision() { return precision; }

    public void setPrecision(int precision) { this.precision = precision; }

    public int getDigits() { return digits; }

    public void setDigits(int digits) { this.digits = digits; }

    public float getValue() { return value; }

    public void setValue(float value) { this.value = value; }

    public void setTextStyle(TextStyle textStyle) { this.textStyle = textStyle; }
}
