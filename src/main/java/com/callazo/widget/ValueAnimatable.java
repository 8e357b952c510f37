package com.callazo.widget;

/**
 * Interface that provides support for setting & animating values
 */
public interface ValueAnimatable extends Animatable
{
    /**
     * Set the target value for the {@code ValueAnimatable}. The object can interpolate the transition from
     * the current (previous) value and the new target value within its animation method, {@link #animate(float)}
     *
     * @param targetValue The new target value
     */
    void setTargetValue(float targetValue);
}
