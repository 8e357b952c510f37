package com.callazo.widget;

import com.callazo.data.EmaxData;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;

import java.util.Locale;

/**
 * A labelled field that displays a value converted to the unit of its ranges and coloured according to those ranges.
 * Also provides a static routine for formatting values to their string representations.
 */
public class Value extends Field implements ValueAnimatable
{
    /// Precision value used to specify hh:mm format (hours & minutes, separated by colon)
    public final static int FORMAT_HHMM = -100;

    protected float currentValue;
    protected boolean showUnit;
    protected boolean valid;
    protected int precision;
    private final Ranges ranges;
    /**
     * Negative precisions below -1 use index -precision-1, so index 0 is never read by
     * stringForValue. With precision -3, index 2 gives 100, so 1.5 prints as 1500.
     */
    private static float[] powers = new float[]{0, 10f, 100f, 1000f, 10000f, 100000f, 1000000f, 10000000f};

    /**
     * Creates a Value with the given ranges, label, and displays it with the specified precision.
     *
     * @param label     Text to use as label
     * @param precision Decimal digits to display
     * @param ranges    The ranges and unit
     */
    public Value(String label, int precision, Ranges ranges)
    {
        super(label, ranges.getUnit().getLabel());
        valid = false;
        this.precision = precision;
        this.ranges = ranges;
    }

    public Value(String label, int precision, boolean showUnit, Ranges ranges)
    {
        this(label, precision, ranges);
        setShowUnit(showUnit);
    }

    @Override
    public String getUnitName() { return ranges.getUnit().getLabel(); }

    public Ranges getRanges() { return ranges; }

    public int getPrecision() { return precision; }

    public boolean isValid() { return valid; }

    @Override
    public void setValid(boolean valid)
    {
        this.valid = valid;
        // 32768 is the invalid marker that stringForValue shows as "---".
        if(!valid)
            currentValue = EmaxData.INVALID_DATA;
    }

    @Override
    public void animate(float factor) { /*TODO: Implement smooth animation from current value to target value*/ }

    public void setShowUnit(boolean showUnit) { this.showUnit = showUnit; }

    public float getTargetValue() { return currentValue; }

    @Override
    public void setTargetValue(float targetValue)
    {
        // Validity is tested on the raw value before unit conversion, so only an unconverted 32768
        // counts as invalid.
        this.valid = targetValue != EmaxData.INVALID_DATA;
        currentValue = ranges.getUnit().convertTo(targetValue);
    }

    public String valueString()
    {
        String value = stringForValue(currentValue, precision, valid);
        if(valid && showUnit)
            value += getUnitName();
        return value;
    }

    public int getColor() { return ranges.colorForValue(currentValue, valid); }

    public int getCurrentColor() { return ranges.colorForValue(currentValue, valid); }

    @Override
    public void draw(GraphicsContext gc, TextStyle valueTextStyle)
    {
        // Nothing is drawn until bounds have been assigned.
        if(valueBounds == null)
            return;
        super.draw(gc, valueTextStyle);
        gc.drawText(valueString(), valueBounds, valueTextStyle, getCurrentColor());
    }

    @Override
    public void drawBackground(GraphicsContext gc, Path path, TextStyle labelTextStyle, int labelColor)
    {
        super.drawBackground(gc, path, labelTextStyle, labelColor);
        gc.strokePath(path);
    }

    /**
     * Returns the string representation of a value using a certain precision.
     *
     * @param value     The value to represent
     * @param precision The precision - fixed number of decimal digits to use, or FORMAT_HHMM
     * format
     * @param dataValid Whether the input value is valid. Returns "---" if {@code !dataValid}
     * @return The string representation of the value ("---" for invalid values)
     * */
    public static String stringForValue(float value, int precision, boolean dataValid)
    {
        String s;
        // The 32768 marker prints as "---" even when dataValid is true.
        if(!dataValid || value == EmaxData.INVALID_DATA)
            s = "---";
        else
            switch(precision)
            {
                case FORMAT_HHMM:
                    // Treats the value as minutes: 135 gives "02:15".
                    s = String.format(Locale.US, "%02d:%02d", (int)(value/60f), (int)(value % 60f));
                    break;
                default:
                    if(precision >= 0)
                        s = String.format("%." + precision + "f", value);
                    else if(precision < -1)
                        s = String.format(Locale.US, "%d", Math.round(powers[-precision - 1] * value * 10f));
                    else
                        s = String.format(Locale.US, "%d", Math.round(value * 10f));
                    break;
            }
        return s;
    }

    public void setPrecision(int precision) { this.precision = precision; }
}
