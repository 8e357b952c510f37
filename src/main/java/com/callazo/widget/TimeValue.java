/*
 * Shows the time as HH:mm:ss plus a trailing z through the inherited heading label. The formatter
 * is static and starts in UTC, so setTimeZone changes the zone for every TimeValue.
 */
package com.callazo.widget;

import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.TextStyle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeValue extends Heading {
    static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private String formattedTime;
    Date date = new Date();

    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public TimeValue() {
        super("");
    }

    public void setTimeZone(TimeZone tz) {
       timeFormat.setTimeZone(tz);
    }

    @Override
    public void draw(GraphicsContext gc, TextStyle valueTextStyle) {
        long now = System.currentTimeMillis();
        // Integer division by 1000 compares whole seconds, so draws within the same second reuse
        // the cached string.
        if (formattedTime == null || now / 1000 != date.getTime() / 1000L) {
            date.setTime(now);
            formattedTime = timeFormat.format(date) + "z";
        }

        label = formattedTime;
        super.draw(gc, valueTextStyle);
    }

    public void setTime(long time) {
        // the time string is rebuilt on the next draw
        date.setTime(time);
    }
}
