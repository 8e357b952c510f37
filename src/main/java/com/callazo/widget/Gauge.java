/*
 * Draws a round dial gauge. drawBackground paints the face, the coloured range arcs, the ticks and
 * their numbers; draw paints the value text, the label and the needle. Both map a 110-unit square
 * centred on the origin onto the bounds. setTargetValue converts a new reading to the display unit
 * and validates it, and animate moves currentValue from initialValue towards targetValue and
 * drives the label flash. The scale values that angleForValue uses are refreshed from ranges
 * inside drawScale, so a background draw must come before the first draw.
 */
package com.callazo.widget;

import com.callazo.data.EmaxData;
import com.callazo.data.NoiseSource;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;
import com.callazo.graphics.Point;
import com.callazo.graphics.TextStyle;

import java.util.List;
import java.util.Locale;

public class Gauge extends CView implements ValueAnimatable, NoiseSource {
    private static final float canvasSize = 100.f;
    /**
     * The dial is drawn in a 100-unit square, while the 110-unit span is what gets mapped onto the
     * bounds, leaving a 5-unit margin on each side.
     */
    private static final float contentSize = 110.f;
    private static final float faceSize = 85.f;
    private static final float scaleWidth = 5.f;
    private static final int scaleTextSize = 8;
    private static final float textHeight = 22.f;
    private static final float scaleTextPos = 36.f;
    private static final float screwRadius = 4.f;
    private static final float tickLen = 5.f;
    private static final float needleHeight = 40.f;
    private static final float needleWidth = 3.5f;

    private static final int valueTextSize = 18;

    private static final float angleStart = 145.f;
    /**
     * The scale sweeps from 145 to 395 degrees, an arc of 250 degrees.
     */
    private static final float angleEnd = 395.f;

    private static final float tickStart = -42.5f;
    private static final float tickEnd = -47.5f;
    private static final float thickStart = -42.5f;
    private static final float thickEnd = -50.f;

    private float scaleStart;
    private float scaleEnd;
    private float vRange;
    private float aRange;

    private int divisions;
    private static final int subDivisions = 5;
    private float subDivisionAngle;
    /**
     * angleForValue subtracts this so an arc angle becomes a rotation for shapes drawn pointing
     * along negative y, which is how the ticks and the needle are built.
     */
    private static final int north = 270;

    private static final int NEEDLE_COLOR_LEFT = 0xffffffff;
    private static final int NEEDLE_COLOR_RIGHT = 0xffaaaaaa;
    private static final int SCREW_COLOR = 0xff555555;
    private static final int FACE_COLOR = 0xff3284ce;
    private static final int SCALE_COLOR = 0xffffffff;

    private static final int FLASH_TIME = 250;

    private boolean dataValid = false;
    private boolean flashOn;
    private String label;
    private int precision;
    private Ranges ranges;
    private float initialValue;
    private float targetValue;
    private float currentValue;
    private float divisionValue;
    private float noise;

    private Path needlePathLeft;
    private Path needlePathRight;

    private CRect screwBounds;
    private CRect faceBounds;
    private CRect vBounds;
    private CRect scaleTextRect;
    private CRect valueTextRect;
    private CRect labelTextRect;

    private TextStyle scaleStyle;
    private TextStyle labelStyle;

    public Gauge(String label, float scaleStart, float scaleEnd, int divisions, int precision, GraphicsFactory factory, Ranges ranges) {
        super(factory);
        this.label = label;
        this.precision = precision;
        this.ranges = ranges;
        this.scaleStart = scaleStart;
        this.scaleEnd = scaleEnd;

        initialValue = 0;
        targetValue = initialValue;
        currentValue = initialValue;

        screwBounds = factory.getRect(-screwRadius, -screwRadius, screwRadius, screwRadius);
        vBounds = factory.getRect(-canvasSize / 2.f, -canvasSize / 2.f, canvasSize / 2.f, canvasSize / 2.f);
        // The face stops 22 units above the bottom of the dial, leaving the strip below it for the
        // value text.
        faceBounds = factory.getRect(-canvasSize / 2.f, -canvasSize / 2.f, canvasSize / 2.f, canvasSize / 2.f - textHeight);

        needlePathLeft = factory.createPath();
        needlePathLeft.moveTo(0, 0);
        needlePathLeft.lineTo(-needleWidth, 0);
        needlePathLeft.lineTo(0, -needleHeight);
        needlePathLeft.closePath();

        needlePathRight = factory.createPath();
        needlePathRight.moveTo(0, 0);
        needlePathRight.lineTo(needleWidth, 0);
        needlePathRight.lineTo(0, -needleHeight);
        needlePathRight.closePath();

        scaleTextRect = factory.getRect(-canvasSize / 2.f, -screwRadius,
                canvasSize / 2.f, screwRadius);
        valueTextRect = factory.getRect(-canvasSize / 2.f, canvasSize / 2.f - textHeight,
                canvasSize / 2.f, canvasSize / 2.f);
        labelTextRect = factory.getRect(-canvasSize / 2.f, canvasSize / 2.f - textHeight * 2.f,
                canvasSize / 2.f, canvasSize / 2.f - textHeight);

        scaleStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.bold,
                TextStyle.Alignment.center, scaleTextSize);
        labelStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.bold,
                TextStyle.Alignment.center, valueTextSize);
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);
    }

    @Override
    public void drawBackground(GraphicsContext gc) {
        gc.saveState();

        // Width and height are scaled separately, so non-square bounds stretch the dial; bounds of
        // 220 by 220 give a scale of 2.
        gc.translateBy((bounds.getLeft() + bounds.getRight()) / 2.f, (bounds.getTop() + bounds.getBottom()) / 2.f);
        gc.scaleBy(bounds.getWidth() / contentSize,
                bounds.getHeight() / contentSize);

        drawFace(gc);
        drawScale(gc);

        gc.restoreState();
    }

    @Override
    public void setTargetValue(float value) {
        // The value is converted to the display unit first; noise uses the old initialValue before
        // it is replaced, and the animation then restarts from where the needle currently is.
        targetValue = ranges.getUnit().convertTo(value);
        noise = Math.abs(targetValue - initialValue);
        initialValue = currentValue;
        // The sentinel test uses the raw value, not the converted one.
        if (value == EmaxData.INVALID_DATA) {
            dataValid = false;
        } else if (targetValue > (scaleEnd + (scaleEnd - scaleStart) * 5.f) ||
                targetValue < (scaleStart - (scaleEnd - scaleStart) * 5.f)) {
            dataValid = false;
        } else {
            // The needle jumps without animating when the data was invalid or the value exceeds
            // twice the scale end, such as 250 on a 0 to 100 scale.
            if (!dataValid || targetValue > scaleEnd * 2.f) {
                initialValue = targetValue;
                currentValue = initialValue;
                dataValid = true;
            }
        }
    }

    private float angleForValue(float value) {
        // Maps the value linearly across the 250-degree sweep; on a 0 to 100 scale, 0 gives -125,
        // 50 gives 0 with the needle straight up, and 100 gives 125.
        return angleStart + ((value - scaleStart) / vRange * aRange) - north;
    }

    private void drawScale(GraphicsContext context) {
        // Scale limits are read again from ranges at each background draw, so changes to the
        // ranges show up on the next repaint.
        scaleStart = ranges.getScaleStart();
        scaleEnd = ranges.getScaleEnd();
        vRange = scaleEnd - scaleStart;
        aRange = angleEnd - angleStart;

        context.saveState();

        float value = ranges.getScaleStart();
        context.setLineWidth(scaleWidth);
        context.setLineCap(GraphicsContext.LineCap.butt);
        // Each range is an arc from the previous boundary to its own value, cut at the end of the
        // sweep, stroked 5 units wide at radius 47.5.
        for (int i = 0; i != ranges.getRanges().length; i++) {
            float nextVal = ranges.getValue(i);
            context.setStrokeColor(ranges.getRanges()[i].color);
            float angle1 = angleStart + ((value - scaleStart) / vRange * aRange);
            float angle2 = Math.min(angleStart + ((nextVal - scaleStart) / vRange * aRange), angleEnd);
            context.drawArc(new Point(0.f, 0.f), -tickEnd,
                    angle1, angle2);
            value = nextVal;
        }

        float stepSize = ranges.calculateStepSize();

        List<Float> ticks = ranges.getTickValues();
        value = ticks.get(0);

        // Stepping back below the first labelled tick lets the minor ticks under it be drawn too:
        // with step 20, first tick 10 and scale start 0, counting starts at -10, skips the
        // negatives and marks 2, 6, 10 and so on.
        if (value > scaleStart) {
            value -= stepSize;
        }

        divisions = (int) (vRange / stepSize);
        subDivisionAngle = aRange / (divisions * subDivisions);

        context.setStrokeColor(SCALE_COLOR);
        context.setLineWidth(1.f);
        for (; value <= scaleEnd; value += stepSize / subDivisions) {
            if (value < scaleStart) continue;
            context.saveState();
            context.rotateBy(angleForValue(value));
            context.drawLine(0, tickStart, 0, tickEnd);
            context.restoreState();
        }

        for (Float val : ticks) {
            context.saveState();
            float angle = angleForValue(val);
            context.rotateBy(angle);
            String text = String.format(Locale.US, "%.0f", val);
            context.setLineWidth(2.f);
            context.drawLine(0, tickStart, 0, thickEnd);
            // After moving out to the label radius, the rotation is undone so the number is drawn
            // upright.
            context.translateBy(0, -scaleTextPos);
            context.rotateBy(-angle);
            context.drawText(text, scaleTextRect, scaleStyle, SCALE_COLOR);
            context.restoreState();
        }

        context.restoreState();
    }

    private void drawFace(GraphicsContext context) {
        context.saveState();

        // Clipping to the face bounds cuts the bottom of the filled circle off above the value
        // text strip.
        context.clip(faceBounds);

        context.setFillColor(FACE_COLOR);
        context.fillEllipse(vBounds);
        context.drawText(label, labelTextRect, labelStyle, SCALE_COLOR);

        context.restoreState();
    }

    @Override
    public void draw(GraphicsContext gc) {
        gc.saveState();

        gc.translateBy((bounds.getLeft() + bounds.getRight()) / 2.f, (bounds.getTop() + bounds.getBottom()) / 2.f);
        gc.scaleBy(bounds.getWidth() / contentSize,
                bounds.getHeight() / contentSize);

        drawText(gc);
        drawNeedle(gc);

        gc.restoreState();
    }

    private void drawText(GraphicsContext context) {
        // The number shows the target value, while the colour follows the animated current value.
        int valueColor = ranges.colorForValue(currentValue, dataValid);
        context.drawText(Value.stringForValue(targetValue, precision, dataValid) + " " + ranges.getUnit().getLabel().toUpperCase(),
                valueTextRect, labelStyle, valueColor);
        // the label flashes while the value is in the alarm colour
        if (valueColor != -56273) {
            valueColor = SCALE_COLOR;
        } else if (!flashOn) {
            valueColor = 0;
        }
        context.drawText(label, labelTextRect, labelStyle, valueColor);
    }

    private void drawNeedle(GraphicsContext context) {
        // The needle and the centre screw are drawn only for valid data, with the screw last so it
        // covers the needle base.
        if (dataValid) {
            context.saveState();
            context.rotateBy(angleForValue(currentValue));
            context.setFillColor(NEEDLE_COLOR_LEFT);
            context.fillPath(needlePathLeft);
            context.setFillColor(NEEDLE_COLOR_RIGHT);
            context.fillPath(needlePathRight);
            context.setFillColor(SCREW_COLOR);
            context.fillEllipse(screwBounds);
            context.restoreState();
        }
    }

    @Override
    public void animate(float amount) {
        if (dataValid) {
            // Blends linearly from initialValue to targetValue: with 20 and 60, an amount of 0.25
            // gives 30.
            currentValue = ((targetValue * amount)) + (initialValue * (1.f - amount));
        }
        // The millisecond clock divided by 250 changes parity every 250 ms, so flashOn is true at
        // 1000 ms (4) and false at 1250 ms (5).
        flashOn = (System.currentTimeMillis() / FLASH_TIME & 1) == 0;
    }

    @Override
    public void setValid(boolean valid) {
        dataValid = valid;
    }

    @Override
    public float getNoise() {
        // Gives the last jump as a percentage of the scale end; a jump of 25 on a scale ending at
        // 100 gives 25.
        return (noise / scaleEnd * 100.f);
    }

    public Ranges getRanges() {
        return ranges;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
