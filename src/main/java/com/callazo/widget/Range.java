/*
 * One band: its upper-bound value and the color it maps to.
 */
package com.callazo.widget;

class Range
{
    float value;
    int color;

    public Range(float value, int color)
    {
        this.value = value;
        this.color = color;
    }
}
