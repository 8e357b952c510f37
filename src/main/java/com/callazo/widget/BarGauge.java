/*
 * Draws a gauge of vertical bars in groups over a value scale with coloured range bands, and
 * animates each bar from its previous reading to a new one. Data enters through setTargetValues
 * one group at a time, which converts units, updates two exponential averages for the trend
 * arrows, posts alarm and noise messages, and resets initialValue and targetValue. The animation
 * timer then calls animate to interpolate currentValue. drawBackground computes the bar positions,
 * bar area limits and arrow and hatch paths that drawBars reuses, so it must run after setBounds
 * and before any bars are drawn.
 */
package com.callazo.widget;

import com.callazo.data.Message;
import com.callazo.data.NoiseSource;
import com.callazo.graphics.CColor;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;

import java.util.List;

public class BarGauge extends CView implements ValueAnimatable {
    /**
     * Set through setValid; draw paints bars only while this is true, and setTargetValues sets it
     * at the end of every update.
     */
    private boolean valid;

    public void setNoiseSource(NoiseSource noiseSource) {
        this.noiseSource = noiseSource;
    }

    public Ranges getRanges() {
        return ranges;
    }

    /**
     * ABSOLUTE draws bars up from the bottom; RELATIVE draws each bar up or down from the middle
     * by its change since the snapshot taken in setMode; PEAK keeps the highest value seen per
     * bar.
     */
    public enum Mode { ABSOLUTE, RELATIVE, PEAK};

    // Canvas size
    public static final float CANVAS_SIZE = 200;

    // Scale marks
    public static final float SCALE_WIDTH = 4f;
    public static final float RANGE_WIDTH = 4f;
    public static final float MARGIN = 4f;
    private static final int SCALE_COLOR = -1;
    private static final float SCALE_TEXT_SIZE = 10f;

    // Bars
    public static float BAR_WIDTH = 200f/33f;

    private static final float STROKE_WIDTH = 2f;


    // Ticks
    public static final int DASH_COLOR = CColor.argb(0x7f, 0xff, 0xff, 0xff);
    public static final int LABEL_TEXT_COLOR = -1;
    public static final int PEAK_COLOR = CColor.rgb(0, 255, 255);
    public static final float TEXT_LABEL_SIZE = 12.5f;

    /**
     * Smoothing factors of the form 2/(n+1) for four- and two-sample averages, 0.4 and about
     * 0.667. ema_2 reacts faster, so ema_2 minus ema_1 is positive while readings rise and
     * negative while they fall.
     */
    private static final float EMA1_K = 2f/(4+1);
    private static final float EMA2_K = 2f/(2+1);
    private static final float DELTA = 0.0016f;                 // This is an arbitrarily small value
    private static final int EMA_LENGTH = 4;
    /**
     * A bar stays marked noisy for NOISE_TIMEOUT updates after a jump, and that count also scales
     * the hatch alpha. For NOISE_DELAY updates after the first data or after ambient noise, no
     * jump is flagged.
     */
    private static final int NOISE_TIMEOUT = 60;
    private static final int NOISE_DELAY = 10;

    // Marks a missing value
    private static final float NO_VALUE = 32768f;

    private boolean showRanges = true;
    /**
     * Index of the group the scale is drawn before. -1 draws no scale. A value that matches no
     * group leaves the scale at the right edge.
     */
    private int scalePosition = 0;
    private int precision = 0;
    private boolean showArrows = true;
    private int numberBars = 6;
    private int[] groupLen = new int[] { 6 };
    private int groupOffset[];
    private boolean showScaleValues = true;
    private float barWidth = BAR_WIDTH;
    private float scaleWidth = SCALE_WIDTH;
    /**
     * No jump can exceed Float.MAX_VALUE, so noise detection stays off until setNoiseMargin lowers
     * this.
     */
    private float noiseMargin = Float.MAX_VALUE;
    private NoiseSource noiseSource;
    private float scaleStartValue;
    private float scaleEndValue;
    private float scaleFactor;
    private float canvasHeight;
    private float canvasWidth;
    /**
     * DELTA times the scale span, for example 0.0016 * 1000 = 1.6. A trend arrow appears only when
     * a bar's difference exceeds this in either direction.
     */
    private float delta;

    // layout
    private float barIncr;
    private float barsTop;
    private float barsBottom;
    private float barsLeft;
    private float barsRight;
    private float barPositions[];

    private float[] ema_1;
    private float[] ema_2;

    // bar state
    private boolean lookingForPeak;

    // arrow shapes
    private Path downPath;
    private Path upPath;
    private Path hatch;
    /**
     * Fast average minus slow average for each bar. Its sign picks the up or down arrow and
     * decides peak colouring.
     */
    private float differences[];
    /**
     * For each bar, the alarm message currently posted, or null. This lets each alarm be posted
     * once and cancelled once.
     */
    private Message[] alarms;

    private String textLabels[];

    /**
     * targetValue holds the latest sample, initialValue the start of the current animation, and
     * currentValue the interpolated value that is drawn. relativeValues and peakValues are
     * non-null only in their matching modes.
     */
    private float[] targetValue;
    private float[] initialValue;
    private float[] currentValue;
    private float[] relativeValues;
    private float[] peakValues;

    private boolean[] maxBar;
    /**
     * Set once an unreliable caution has been posted for a bar. Nothing here clears it, so each
     * bar is reported at most once.
     */
    private boolean[] flagged;

    private final Ranges ranges;
    private GraphicsFactory factory;
    private final float textLabelSize;
    private final float scaleTextSize;
    private TextStyle scaleTextStyle;
    private TextStyle highlightStyle;
    private TextStyle textCenterStyle;
    /**
     * Scratch rectangle reused by every text, band and bar drawing step instead of allocating one
     * per draw.
     */
    final CRect rect;
    /**
     * Per-bar countdown: it is set to NOISE_TIMEOUT on a jump and decremented on each quiet
     * update. While it is nonzero, the bar is excluded from the group maximum and from alarms, and
     * is drawn with a hatch.
     */
    private int[] noisy;
    /**
     * Updates left before jumps may be flagged. Every setTargetValues call decrements it,
     * whichever group is updated.
     */
    private int sampleCount;

    public BarGauge(String[] plabels, int[] groupLens, GraphicsFactory factory, Ranges ranges) {
        super(factory);

        textLabels = plabels;

        numberBars = 0;
        groupLen = groupLens;

        groupOffset = new int[groupLen.length];

        // Running totals give each group's first bar index. For example, groupLens {6, 4} gives
        // offsets {0, 6} and 10 bars.
        for (int i = 0; i != groupLens.length; i++) {
            groupOffset[i] = numberBars;
            numberBars += groupLens[i];
        }

        barPositions = new float[numberBars];
        alarms = new Message[numberBars];
        maxBar = new boolean[numberBars];
        flagged = new boolean[numberBars];

        this.ranges = ranges;

        setBackgroundColor(0xFF000000);

        this.factory = factory;
        this.textLabelSize = TEXT_LABEL_SIZE * factory.textFactor();
        this.scaleTextSize = SCALE_TEXT_SIZE * factory.textFactor();

        this.scaleTextStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal, TextStyle.Alignment.center, scaleTextSize);
        this.highlightStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.bold, TextStyle.Alignment.center, (scaleTextSize * 1.2f));
        this.textCenterStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal, TextStyle.Alignment.center, textLabelSize);

        rect = factory.getRect(0, 0, 0, 0);
    }

    /**
     * A bar below its recorded peak that is not rising gets PEAK_COLOR; otherwise the range colour
     * for its value is used. The result is -1 before any data.
     */
    private int getColorForIdx(int i) {
        if (currentValue == null) {
            return -1;
        }
        else {

            float value = currentValue[i];
            if ((peakValues != null) && (value < peakValues[i]) && (differences[i] <= 0)) {
                return PEAK_COLOR;
            }
            return ranges.colorForValue(value, true);
        }
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);
        float height = bounds.getHeight();
        float width = bounds.getWidth();
        // Sizes the logical canvas so its width plus height is 400, an average of CANVAS_SIZE. For
        // example, 300x100 pixels gives a 300x100 canvas at scale 1, and 100x100 gives 200x200 at
        // scale 0.5.
        canvasWidth = CANVAS_SIZE / ((height + width) / (2f * width));
        scaleFactor = width / canvasWidth;
        canvasHeight = canvasWidth * (height / width);
    }


    private float posForValue(float val) {
        // Linear map from scale value to y, clamped to the bar area. With scale 0..100, barsTop 20
        // and barsBottom 180, the value 25 maps to 180 - 160*25/100 = 140.
        float pos = barsBottom - ((barsBottom - barsTop) * (val - scaleStartValue)) / (scaleEndValue - scaleStartValue);
        if (pos > barsBottom)
            pos = barsBottom;
        else if (pos < barsTop)
            pos = barsTop;
        return pos;
    }


    @Override
    public void drawBackground(GraphicsContext gc) {
        if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) return;

        float left, right, center, scaleLeft, scalePos;
        int i, idx, j;
        float val;

        scaleStartValue = ranges.getScaleStart();
        scaleEndValue = ranges.getScaleEnd();
        // Recomputed on each background draw, so changes to the ranges take effect on the next
        // redraw.
        delta = DELTA * (scaleEndValue - scaleStartValue);

        gc.saveState();

        gc.translateBy(bounds.getLeft(), bounds.getTop());
        gc.scaleBy(scaleFactor, scaleFactor);

        // Work out how much space we need between bars
        if (scalePosition != -1) {
            // With a scale, 1.5 extra slots are reserved for it. A 200-wide canvas with 6 bars
            // gives barIncr 200/7.5 ≈ 26.7 and barWidth ≈ 8.9.
            barIncr = canvasWidth / (numberBars + 1.5f);
        } else {
            barIncr = canvasWidth / (numberBars);
        }

        barWidth = barIncr / 3;

        // Bars consist of a number of columns and spaces of varying widths - panels, meters, scale
        // so each needs further calculation
        float offs = 0;
        // Default scale placement near the right edge. This is used when no group index equals
        // scalePosition.
        left = canvasWidth - 0.75f * barIncr;
        scaleLeft = left - 0.75f * barIncr;
        center = scaleLeft + scaleWidth;

        scalePos = center;

        rect.setTop(canvasHeight - textLabelSize - MARGIN);
        rect.setBottom(canvasHeight - MARGIN);
        // A single label spans the whole width. Otherwise each group gets its own label, and the
        // unit is added only when the group has more than two bars.
        if (textLabels.length == 1) {
            rect.setLeft(0);
            rect.setRight(canvasWidth);
            gc.drawText(textLabels[0] + " " + ranges.getUnit().getLabel(), rect, textCenterStyle, LABEL_TEXT_COLOR);
        }

        idx = 0;
        for (i = 0; i != groupLen.length; i++) {
            // Inserts the scale before this group and shifts every later bar right by 1.5 slots.
            if (i == scalePosition) {
                left = offs;
                center = left + barIncr;
                scaleLeft = center + 4;
                scalePos = scaleLeft;
                offs += 1.5f * barIncr;
            }

            if (textLabels.length > 1) {
                if ((textLabels.length > i) && textLabels[i] != null) {
                    rect.setLeft(offs);
                    rect.setRight(groupLen[i] * barIncr + offs);
                    String s = textLabels[i];
                    if (groupLen[i] > 2)
                        s = s + " " + ranges.getUnit().getLabel();
                    gc.drawText(s, rect, textCenterStyle, LABEL_TEXT_COLOR);
                }
            }
            for (j = 0; j != groupLen[i]; j++) {
                // Bar centres sit half a slot into each slot. drawBars translates to these
                // positions.
                barPositions[idx++] = offs + (barIncr / 2);
                offs += barIncr;
            }
        }

        // draw scale marks and calc top and bottom positions
        String dstring = Integer.toString(Math.round(scaleEndValue));
        CRect extent = factory.getTextBounds(dstring, scaleTextStyle);

        // The bottom leaves room for the bar numbers and the group labels; the top leaves two rows
        // for the staggered value text.
        barsBottom = canvasHeight - scaleTextSize - textLabelSize - MARGIN - MARGIN;
        barsTop = (2 * scaleTextSize) + MARGIN;

        if (showArrows) {
            // The bar area moves down to make room for the arrow triangles, which are drawn just
            // above it in drawBars.
            barsTop += barWidth / 2 + 4;

            downPath = factory.createPath();
            // Points downward: the apex is below the base. upPath below is its mirror, pointing
            // up.
            downPath.moveTo(0, barWidth / 2 + 2);
            downPath.lineTo(-barWidth / 2, 2);
            downPath.lineTo(barWidth / 2, 2);
            downPath.closePath();

            upPath = factory.createPath();
            upPath.moveTo(0, 1);
            upPath.lineTo(-barWidth / 2, barWidth / 2 + 2);
            upPath.lineTo(barWidth / 2, barWidth / 2 + 2);
            upPath.closePath();

        }

        if (showRanges) {
            float lastin, in = scaleStartValue;
            // Each range value is the upper bound of a band starting at the previous bound,
            // beginning at scaleStartValue. Bands with colour -1 are skipped.
            rect.setLeft(center);
            rect.setRight(center + RANGE_WIDTH);
            int range_color;
            for (i = 0; i != ranges.size(); i++) {
                lastin = in;
                in = ranges.getValue(i);
                range_color = ranges.getColor(i);
                if (range_color != -1) {
                    gc.setFillColor(range_color);
                    rect.setTop(posForValue(in));
                    rect.setBottom(posForValue(lastin));
                    gc.fillRect(rect);
                }
            }
        }

        gc.setLineWidth(STROKE_WIDTH);
        gc.setStrokeColor(DASH_COLOR);

        int bidx;
        for (bidx = 0; bidx != numberBars; bidx++) {
            float xpos = barPositions[bidx];
            // Odd bars get a guide line one text row taller, reaching their value label, which
            // drawBars places one row higher than the even bars' labels.
            float f1 = barsTop - ((bidx & 1) == 0 ? 0 : scaleTextSize);
            gc.drawLine(xpos, f1, xpos, barsBottom);
        }

        gc.setStrokeColor(-1);

        if (scalePosition != -1) {
            gc.drawLine(scalePos, barsTop, scalePos, barsBottom);

            rect.setLeft(left);
            rect.setRight(left + barIncr * 0.9f);

            // The tick labels are centred vertically on each tick, using half the height of the
            // rounded scale end value as text.
            List<Float> vals = ranges.getTickValues();
            for (Float val0: vals) {
                val = val0;
                float ypos = posForValue(val);
                float halfDigit = extent.getHeight() / 2;
                gc.drawLine(scaleLeft, ypos, scaleLeft + scaleWidth, ypos);
                if (showScaleValues) {
                    rect.setTop(ypos - halfDigit);
                    rect.setBottom(ypos + halfDigit);
                    gc.drawText(Integer.toString(Math.round(val)), rect, scaleTextStyle, -1);
                }
            }
        }

        // Numbers each bar from 1 within its group, below the bar area.
        if (numberBars != 1) {
            rect.setTop(barsBottom + 2);
            rect.setBottom(barsBottom + scaleTextSize + 2);
            for (i = 0; i != groupOffset.length; i++) {
                for (j = 0; j != groupLen[i]; j++) {
                    bidx = groupOffset[i] + j;
                    float xpos = barPositions[bidx];
                    rect.setRight(xpos + canvasWidth / 10);
                    rect.setLeft(xpos - canvasWidth / 10);
                    gc.drawText(Integer.toString(j + 1), rect, scaleTextStyle, -1);
                }
            }
        }

        // Calc some values for hatching
        float hWidth = barIncr * 0.4f;
        hatch = factory.createPath();
        hatch.moveTo(-hWidth, barsBottom);
        hatch.lineTo(-hWidth, barsTop);
        hatch.lineTo(hWidth, barsTop);
        hatch.lineTo(hWidth, barsBottom);
        hatch.closePath();

        // For example, a height of 140 with hWidth 10 gives 14 stripes of height 10.
        int  numhatch = Math.round((barsBottom - barsTop)/hWidth);
        float incr = (barsBottom - barsTop) / numhatch;

        hatch.moveTo(0, barsTop);
        hatch.lineTo(-hWidth, barsTop + incr);

        hatch.moveTo(0, barsBottom);
        hatch.lineTo(hWidth, barsBottom - incr);

        for (i = 0; i != numhatch - 1; i++) {
            hatch.moveTo(-hWidth, barsTop + (i+2) * incr);
            hatch.lineTo(hWidth, barsTop + i * incr );
        }

        gc.restoreState();

    }

    @Override
    public void draw(GraphicsContext gc) {
        // Skipped until valid data exists, and after setValid(false).
        if (valid) {
            gc.saveState();

            gc.translateBy(bounds.getLeft(), bounds.getTop());
            gc.scaleBy(scaleFactor, scaleFactor);

            drawBars(gc);
            gc.restoreState();

        }
    }


    private void drawBars(GraphicsContext context) {

        // drawBars relies on the layout from drawBackground.
        if (currentValue == null) return;

        int i, idx;
        int color;
        float value;

        context.saveState();

        // Calc max vals
        for (i = 0; i != groupLen.length; i++) {
            // Finds the largest value among the non-noisy bars of each group. With >=, the last of
            // equal values wins. Single-bar groups are never highlighted.
            int maxIdx = -1;
            float maxVal = -32000;

            for (idx = groupOffset[i]; idx != (groupOffset[i] + groupLen[i]); idx ++) {
                maxBar[idx] = false;
                if (noisy[idx] == 0) {
                    if (currentValue[idx] >= maxVal) {
                        maxIdx = idx;
                        maxVal = currentValue[idx];
                    }
                }
            }
            // A group whose bars are all noisy has no maximum.
            if (groupLen[i] != 1 && maxIdx >= 0) {
                maxBar[maxIdx] = true;
            }
        }

        float barMiddle = (barsBottom + barsTop) / 2;
        float valueMiddle = (scaleEndValue + scaleStartValue) / 2;

        float lastPos = 0;

        for (i = 0; i != numberBars; i++) {

            // Translates by the difference from the previous bar, so each bar is drawn around x =
            // 0. This happens before the NO_VALUE skip so that later bars stay aligned.
            context.translateBy(barPositions[i] - lastPos, 0);
            lastPos = barPositions[i];

            if (currentValue[i] == NO_VALUE) {
                continue;
            }

            color = getColorForIdx(i);

            context.setFillColor(color);

            value = currentValue[i];

            if (relativeValues != null) {
                // Relative bars grow from the middle by their change. With scale 0..100, value 60
                // and baseline 50, the bar spans from the middle up to posForValue(60).
                float relvalue = relativeValues[i];
                if (value >= relvalue) {
                    rect.setBottom(barMiddle);
                    rect.setTop(posForValue(valueMiddle + (value - relvalue)));
                } else {
                    rect.setTop(barMiddle);
                    rect.setBottom(posForValue(valueMiddle + (value - relvalue)));
                }
            } else {
                rect.setBottom(barsBottom);
                rect.setTop(posForValue(value));
            }
            rect.setLeft(-barWidth / 2);
            rect.setRight(barWidth / 2);
            context.fillRect(rect);

            if (showArrows) {
                context.setFillColor(-1);
                // Arrow paths use absolute y and bar-relative x, so they sit just above barsTop
                // over this bar.
                if (differences[i] < -delta) {
                    context.fillPath(downPath);
                } else if (differences[i] > delta) {
                    context.fillPath(upPath);
                }
            }

            rect.setLeft(-barIncr);
            rect.setRight(barIncr);

            // Even and odd bars put their labels in different rows so that adjacent numbers do not
            // overlap.
            if ((i & 1) == 0) {
                rect.setTop(barWidth / 2 + scaleTextSize + 2);
                rect.setBottom(barWidth / 2 + 2 + 2 * scaleTextSize);
            } else {
                rect.setTop(barWidth / 2 + 2);
                rect.setBottom(barWidth / 2 + 2 + scaleTextSize);
            }
            context.drawText(valueString(i), rect, maxBar[i] ? highlightStyle : scaleTextStyle, -1);


            context.setLineWidth(1);
            if (noisy[i] != 0) {
                // Alpha fades with the countdown: 60 gives 255, and 30 gives 127.
                context.setStrokeColor(CColor.argb(noisy[i] * 255 / NOISE_TIMEOUT, 0xff, 0xff, 0xff));
                context.strokePath(hatch);
            }

        }
        context.restoreState();
    }

    private String valueString(int index) {
        // Uses targetValue, so the text shows the newest sample while the bar is still animating.
        // In peak mode, a bar below its peak shows the negative drop from the peak.
        float val = targetValue[index];

        if (val == NO_VALUE) {
            return "";
        } else {
            if (relativeValues != null) {
                val = val - relativeValues[index];
            } else if ((peakValues != null) && (peakValues[index] > val)) {
                val = val - peakValues[index];
            }

            return Value.stringForValue(val, precision, true);
        }
    }



    /**
     * Single-value targets are ignored. This gauge takes its data only through setTargetValues.
     */
    @Override
    public void setTargetValue(float target) {
    }

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
        // Dropping the arrays makes the next setTargetValues reinitialise everything and clears
        // any relative or peak baseline.
        if (!valid) {
            currentValue = null;
            targetValue = null;
            noisy = null;
            initialValue = null;
            relativeValues = null;
            peakValues = null;
            differences = null;
        }
    }

    @Override
    public void animate(float progress) {
        if (targetValue != null) {
            // Only the first bar is checked for the marker. When it is set, values jump straight
            // to their targets without interpolation.
            if (targetValue[0] == NO_VALUE) {
                System.arraycopy(targetValue, 0, currentValue, 0, numberBars);
            } else {
                for (int i = 0; i != numberBars; i++) {

                    // Linear interpolation. With initial 100, target 200 and progress 0.25, the
                    // result is 125.
                    currentValue[i] = (targetValue[i] * progress + ((1 - progress) * initialValue[i]));

                    if (peakValues != null) {
                        if (peakValues[i] < currentValue[i]) {
                            peakValues[i] = currentValue[i];
                        }
                    }
                }
            }
        }
    }


    /**
     * Replaces the readings of one group. The array length must equal that group's bar count.
     * setNoiseSource must have been called first, because noiseSource is read for every bar.
     */
    public void setTargetValues(int group, float value[]) {

        if (value.length != groupLen[group])
            throw new IllegalArgumentException("value array must be length " + groupLen[group]);

        float[] nval;
        int offset = groupOffset[group];

        nval = new float[value.length];

        // Convert to display units
        for (int i = 0; i != value.length; i++) {
            nval[i] = ranges.getUnit().convertTo(value[i]);
        }

        int len = groupLen[group];

        if (sampleCount != 0) sampleCount--;

        // On the first update, or after invalidation, all bars start at this group's values with
        // no animation, and noise flagging waits NOISE_DELAY updates. Other groups stay at zero
        // until their first update.
        if ((!valid) || (currentValue == null)) {
            sampleCount = NOISE_DELAY;

            // first time in
            noisy = new int[numberBars];
            currentValue = new float[numberBars];
            targetValue = new float[numberBars];
            initialValue = new float[numberBars];
            differences = new float[numberBars];

            ema_1 = new float[numberBars];
            ema_2 = new float[numberBars];

            System.arraycopy(nval, 0, currentValue, offset, len);
            System.arraycopy(nval, 0, initialValue, offset, len);
            System.arraycopy(nval, 0, ema_1, offset, len);
            System.arraycopy(nval, 0, ema_2, offset, len);
        }

        int color;

        int i;

        // An alarm is posted once when a non-noisy bar enters the alarm colour, and cancelled once
        // when it leaves or becomes noisy.
        for (i = 0; i != nval.length; i++) {
            color = ranges.colorForValue(nval[i], true);
            // -56273 is the alarm range colour
            if (noisy[i + offset] == 0 && color == -56273) {
                if (alarms[i + offset] == null) {
                    alarms[i + offset] = new Message("High " + getBarName(i + offset), Message.Priority.ALARM);
                    BlueMAXAppDelegate.getDelegate().postMessage(alarms[i + offset]);
                }
            } else if (alarms[i + offset] != null) {
                BlueMAXAppDelegate.getDelegate().cancelMessage(alarms[i + offset]);
                alarms[i + offset] = null;
            }
        }


        // Continues from the currently drawn value so an interrupted animation does not jump. If
        // either end is the NO_VALUE marker, the new value is used directly.
        if ((initialValue[offset] != NO_VALUE) && (targetValue[offset] != NO_VALUE))
            System.arraycopy(currentValue, offset, initialValue, offset, len);
        else
            System.arraycopy(nval, 0, initialValue, offset, len);

        System.arraycopy(nval, 0, targetValue, offset, len);

        float dif;
        for (i = offset; i != offset + len; i++) {

            // Example: both averages at 100 and a sample of 110 give ema_1 104 and ema_2 about
            // 106.7, so the difference of about 2.7 shows an up arrow if delta is smaller.
            ema_1[i] = EMA1_K * nval[i - offset] + (1f - EMA1_K) * ema_1[i];

            ema_2[i] = EMA2_K * nval[i - offset] + (1f - EMA2_K) * ema_2[i];

            differences[i] = (ema_2[i] - ema_1[i]);

            dif = Math.abs(targetValue[i] - initialValue[i]);
            // Ambient noise above 0.01 restarts the grace period, so jumps during it are not
            // counted.
            if (noiseSource.getNoise() > 0.01f) {
                sampleCount = NOISE_DELAY;
            }
            // A jump larger than noiseMargin marks the bar noisy for NOISE_TIMEOUT updates.
            // Otherwise the countdown runs down by one.
            if (sampleCount == 0 && (dif > noiseMargin)) {
                CJLog.logMsg("Noisy %s %d - %f -> %f, noiseSource = %f", textLabels[0], i, targetValue[i], initialValue[i], noiseSource.getNoise());
                noisy[i] = NOISE_TIMEOUT;
                if (!flagged[i]) {
                    BlueMAXAppDelegate.getDelegate().postMessage(new Message("Unreliable " + getBarName(i), Message.Priority.CAUTION));
                    flagged[i] = true;
                }
            } else {
                if (noisy[i] != 0) noisy[i]--;
            }
        }

        setValid(true);
    }

    private String getBarName(int idx) {
        // Walks the groups, subtracting their lengths. With groupLen {6, 4}, index 7 becomes 1 in
        // group 1, giving that group's label and " #2".
        for (int i = 0; i != groupLen.length; i++){
            if (idx >= groupLen[i]) {
                idx = idx - groupLen[i];
            }
            else {
                return textLabels[i] + " #" + (idx+1);
            }
        }
        return "";
    }

    public void setMode(Mode mode) {
        // Ignored before any data. The RELATIVE and PEAK baselines are snapshots of the currently
        // drawn values.
        if (currentValue != null) {
            switch(mode) {
                case ABSOLUTE:
                    relativeValues = null;
                    peakValues = null;
                    break;
                case RELATIVE:
                    relativeValues = new float[numberBars];
                    peakValues = null;
                    System.arraycopy(currentValue, 0, relativeValues, 0, numberBars);
                    break;
                case PEAK:
                    relativeValues = null;
                    peakValues = new float[numberBars];
                    System.arraycopy(currentValue, 0, peakValues, 0, numberBars);
                    break;
            }
            
        }
    }


    public void setScalePosition(int pos) {
        scalePosition = pos;
    }

    public void setShowRanges(boolean showRanges) {
        this.showRanges = showRanges;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setShowArrows(boolean showArrows) {
        this.showArrows = showArrows;
    }

    public void setNoiseMargin(float margin) {
        noiseMargin = margin;
    }
}
