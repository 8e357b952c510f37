package com.callazo.widget;

public interface Animatable {
    /**
     * Views draw values only while valid; BarGauge also drops its sample data when set false.
     */
    void setValid(boolean value);
    /**
     * Animates the view in response to timer events.
     * @param progress 0.0 to 1.0 representing how far through current change we are
     */
    void animate(float progress);
}
