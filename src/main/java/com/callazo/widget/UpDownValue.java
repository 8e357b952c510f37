/*
 * Adds a triangular up arrow above the value text and a down arrow below it. A tap beside an arrow
 * moves the value one step of 10^-precision. A long press starts a timer that keeps stepping ten
 * steps at a time until release. Every change is clamped between minValue and maxValue. Touch
 * state only sets the pressed flags, which pick each arrow's brighter fill.
 */
package com.callazo.widget;

import com.callazo.graphics.CColor;
import com.callazo.graphics.CPoint;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class UpDownValue extends ValueView {
    private int count;
    int upColor = CColor.argb(160,0,64,255);
    int upPressedColor = CColor.argb(255,0,64,255);
    int downColor = CColor.argb(160,255,64,0);
    int downPressedColor = CColor.argb(255,255,64,0);
    Path upArrow;
    Path downArrow;
    private float maxValue = 10000000000.0f;
    private float minValue = -10000000000.0f;

    public UpDownValue(TextStyle textStyle, int digits, int precision, GraphicsFactory factory) {
        super(textStyle, digits, precision, factory);
        setTextColor(-16777216);
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);
        // The bounds minus padding are split into thirds, with the outer two holding the arrows.
        // With a height of 90 and padding 6, height is 26, so the up arrow is 52 wide with its
        // base at top + 26 and its apex at top + 6.
        float height = (bounds.getHeight() - (padding * 2))/3;
        GraphicsFactory factory = BlueMAXAppDelegate.getDelegate().getGraphicsFactory();
        upArrow = factory.createPath();
        float center = (bounds.getLeft() + bounds.getRight())/2;
        upArrow.moveTo(center - height, bounds.getTop() + height);
        upArrow.lineTo(center + height, bounds.getTop() + height);
        upArrow.lineTo(center, bounds.getTop() + padding);
        upArrow.closePath();

        downArrow = factory.createPath();
        downArrow.moveTo(center - height, bounds.getBottom() - height);
        downArrow.lineTo(center + height, bounds.getBottom() - height);
        downArrow.lineTo(center, bounds.getBottom() - padding);
        downArrow.closePath();
    }

    Disposable counterDisposable;
    @Override
    public void onTouch(CPoint position, boolean down) {

        if (!down) {
            if (counterDisposable != null && !counterDisposable.isDisposed()) {
                counterDisposable.dispose();
            }
            upPressed = false;
            downPressed = false;
        } else {
            // A hit is judged only by the vertical position against the text box, and a press on
            // the text band clears both highlights.
            if (position.getY() < textBounds.getTop()) {
                upPressed = true;
                downPressed = false;
            } else if (position.getY() > textBounds.getBottom()) {
                downPressed = true;
                upPressed = false;
            } else {
                upPressed = false;
                downPressed = false;
            }
        }
        refresh();
    }

    @Override
    public float getPreferredHeight() {
        // The extra two thirds give the arrows a band each above and below the text.
        return super.getPreferredHeight() * 3;
    }

    boolean downPressed;
    boolean upPressed;

    @Override
    public void draw(GraphicsContext gc) {
        super.draw(gc);

        gc.setFillColor(downPressed ? downPressedColor : downColor);
        gc.fillPath(downArrow);

        gc.setFillColor(upPressed ? upPressedColor : upColor);
        gc.fillPath(upArrow);
    }

    @Override
    public boolean onClick(CPoint position) {
        // Always reports the click as handled, even on the text band where the value stays
        // unchanged.
        if (position.getY() < textBounds.getTop()) {
            click(1);
        } else if (position.getY() > textBounds.getBottom()) {
            click(-1);
        }
        return true;
    }

    private void longPress(int increment) {
        // Any running repeat timer is disposed first so that two timers never step the value
        // together.
        count = 0;
        if (counterDisposable != null) {
            counterDisposable.dispose();
        }
        // The first step comes after 50 ms and then every 300 ms on the main scheduler. Disposing
        // the timer on release or on a new long press runs doFinally, which clears both
        // highlights.
        counterDisposable = Observable.interval(50, 300, TimeUnit.MILLISECONDS)
                .observeOn(BlueMAXAppDelegate.getDelegate().getMainScheduler())
                .doFinally(() -> {
            downPressed = false;
            upPressed = false;
        }).subscribe((t) -> {
            if (counterDisposable == null || counterDisposable.isDisposed()) {
                CJLog.logMsg("subscribe called when disposed!!");
            }
            // From the tenth tick on, the step is five times larger: for longPress(10) at
            // precision 0, ticks 1 to 9 add 10 and later ticks add 50.
            click(++count >= 10 ? increment * 5 : increment);
        });
    }

    @Override
    public boolean onLongPress(CPoint position, boolean ended) {
        if (ended) {
            if (counterDisposable != null && !counterDisposable.isDisposed()) {
                counterDisposable.dispose();
            }
        } else {
            if (position.getY() < textBounds.getTop()) {
                longPress(10);
            } else if (position.getY() > textBounds.getBottom()) {
                longPress(-10);
            }
        }
        return true;
    }

    private void click(int increment) {
        // One step is the last shown digit, so at precision 2 click(-1) subtracts 0.01 before
        // clamping.
        value += increment * Math.pow(10, -precision);
        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }
        refresh();
    }

    /**
     * Get the maximum value. Clicking up when at this value will leave it unchanged
     *
     * @return the maximum value
     */
    public float getMaxValue() {
        return maxValue;
    }

    /**
     * Set the maximum value. Clicking up when at this value will leave it unchanged
     *
     * @param maxValue the new maximum value
     */
    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        // The current value is pulled into the new range at once, but no refresh is requested
        // here.
        if (value > maxValue) {
            value =  maxValue;
        }
    }

    /**
     * Get the minimum value. Clicking down when at this value will leave it unchanged
     *
     * @return the minimum value
     */
    public float getMinValue() {
        return minValue;
    }

    /**
     * Set the minimum value. Clicking down when at this value will leave it unchanged
     *
     * @param minValue the new minimum value
     */
    public void setMinValue(float minValue) {
        this.minValue = minValue;
        if (value < minValue) {
            value = minValue;
        }
    }

    @Override
    public void drawBackground(GraphicsContext backgroundGc) {
        // Only the inherited rounded rectangle is outlined, in the current text color.
        backgroundGc.setStrokeColor(getTextColor());
        backgroundGc.strokePath(roundedRect);
    }
}
