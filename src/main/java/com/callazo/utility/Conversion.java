package com.callazo.utility;

/**
 * A unit of a category: values are held in the category's base unit and converted for display.
 */
public interface Conversion {
    float getRatio();

    String getLabel();

    /** unit to base */
    float convertFrom(float value);

    /** base to unit */
    float convertTo(float value);

    String toString(float baseValue);
}
