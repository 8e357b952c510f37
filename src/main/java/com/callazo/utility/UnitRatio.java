package com.callazo.utility;

import java.util.Locale;

/**
 * A unit made of two units, e.g. nm/usgal from NM and USGAL; its base is the ratio of their bases.
 */
public class UnitRatio implements Conversion {
    private final float ratio;
    private final String label;

    public UnitRatio(Units.Unit numerator, Units.Unit denominator) {
        ratio = numerator.getRatio() / denominator.getRatio();
        label = numerator.getLabel() + "/" + denominator.getLabel();
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public float convertFrom(float value) {
        return ratio * value;
    }

    @Override
    public float convertTo(float value) {
        return value / ratio;
    }

    @Override
    public String toString(float value) {
        float v = convertTo(value);
        return String.format(Locale.US, v < 10 && v > -10 ? "%.1f" : "%.0f", v);
    }
}
