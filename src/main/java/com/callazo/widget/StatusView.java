/*
 * Draws a status panel on a fixed 100 by 100 canvas that draw scales onto the view's bounds. The
 * panel shows three icons whose active or inactive image follows the validity flags, two tank
 * outlines with level bars and numeric readouts, a unit label between the readouts, and a selector
 * shape rotated toward the selected tank. setProfile must run before a profile can be drawn,
 * because it builds the bars, number format and unit that draw reads. Until then draw shows only
 * the empty outlines.
 */
package com.callazo.widget;

import com.callazo.data.EmaxProfile;
import com.callazo.graphics.CImage;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;
import com.callazo.utility.Units;

import java.util.Locale;

public class StatusView extends CView {
    private static final float barWidth = 13f;
    private static final String BLUETOOTH = "Bluetooth";
    private static final String GAUGE = "Gauge";
    private static final String FLIGHT = "Flight";
    private static final String INACTIVE = "Inactive";
    private static final float canvasSize = 100f;
    private static final float iconWidth = canvasSize / 5;
    /**
     * The three icons share the width equally: iconWidth is 20 and iconMargin is (100 - 60) / 6,
     * about 6.67, so each icon is centred in a third of the canvas.
     */
    private static final float iconMargin = (canvasSize - iconWidth * 3) / 6;
    private static final float barMargin = 10f;
    private CRect leftBar;
    private CRect rightBar;
    private CImage bluetoothImage;
    private CImage gaugeImage;
    private CImage flightImage;
    private CImage bluetoothInactive;
    private CImage gaugeInactive;
    private CImage flightInactive;

    private boolean bluetoothValid;
    private boolean gaugesValid;
    private boolean flightValid;
    private EmaxProfile profile;
    private CRect imageBounds;

    private CRect leftVal;
    private CRect midVal;
    private CRect rightVal;
    private static final float textHeight = 22;
    private final TextStyle leftStyle;
    private final TextStyle midStyle;
    private final TextStyle rightStyle;
    private static final float textSize = 16f;

    private CRect leftTank;
    private CRect rightTank;
    private String format;
    private Units.Unit unit;
    private String label;
    private SelectorPath selectorPath;

    public StatusView(GraphicsFactory factory) {
        super(factory);

        imageBounds = factory.getRect(0,0, iconWidth, iconWidth);
        bluetoothImage = factory.loadImage(BLUETOOTH);
        gaugeImage = factory.loadImage(GAUGE);
        flightImage = factory.loadImage(FLIGHT);

        bluetoothInactive = factory.loadImage(BLUETOOTH + INACTIVE);
        gaugeInactive = factory.loadImage(GAUGE + INACTIVE);
        flightInactive = factory.loadImage(FLIGHT + INACTIVE);

        // set up the value boxes for gas remaining
        float left = 5f;
        // Each call reads left before the += in its last argument, so the boxes tile the bottom 22
        // units: left readout from 5 to 40, label from 40 to about 60, right readout from about 60
        // to about 95.
        leftVal = factory.getRect(left,canvasSize - textHeight, left += 35, canvasSize);
        midVal = factory.getRect(left ,canvasSize - textHeight, left += 20.000004f, canvasSize);
        rightVal = factory.getRect(left,canvasSize - textHeight, left += 35, canvasSize);

        leftStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.bold, TextStyle.Alignment.left, textSize);
        midStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal, TextStyle.Alignment.center, textSize*0.75f);
        rightStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.bold, TextStyle.Alignment.right, textSize);

        // The outlines run from a third of the way down to the top of the text row, about 33.3 to
        // 78, and are 13 wide and inset 10 from each side; setProfile puts the level bars in the
        // same columns.
        leftTank = factory.getRect(barMargin, canvasSize / 3, barMargin + barWidth, canvasSize - textHeight);
        rightTank = factory.getRect(canvasSize - barMargin - barWidth, canvasSize / 3, canvasSize - barMargin, canvasSize - textHeight);

        selectorPath = new SelectorPath(canvasSize / 6, factory);
    }

    @Override
    public void draw(GraphicsContext g) {
        super.draw(g);

        g.saveState();

        g.translateBy(bounds.getLeft(), bounds.getTop());
        // From here on drawing is in canvas units, so a 200 by 150 view scales x by 2 and y by
        // 1.5.
        g.scaleBy(bounds.getWidth() / canvasSize, bounds.getHeight() / canvasSize);

        g.saveState();

        g.translateBy(iconMargin, 0);
        g.drawImage(bluetoothValid ? bluetoothImage : bluetoothInactive, imageBounds);
        // Stepping one icon width plus two margins moves to the next third, which puts the icons
        // at about 6.7, 40 and 73.3.
        g.translateBy(iconWidth + iconMargin * 2, 0);
        g.drawImage(gaugesValid ? gaugeImage : gaugeInactive, imageBounds);
        g.translateBy(iconWidth + iconMargin * 2, 0);
        g.drawImage(flightValid ? flightImage : flightInactive, imageBounds);

        g.restoreState();

        g.setLineWidth(1);

        if (profile != null) {
            g.setStrokeColor(-1);
            int color;
            // Thresholds are fractions of half the total, one tank's share: below an eighth of
            // that share the first color is used and the outline stroke changes too, and below a
            // quarter the second color is used. With a total of 64 the limits are 4 and 8. The
            // chosen color is also used for the readout text.
            if (profile.getRemainingLeft() < profile.getTotalFuelCapacity() / 8 / 2) {
                color = -56273;
                g.setFillColor(color);
                g.setStrokeColor(-56273);
            } else if (profile.getRemainingLeft() < profile.getTotalFuelCapacity() / 4 / 2) {
                color = -1052896;
                g.setFillColor(color);
            } else {
                color = -16711936;
                g.setFillColor(color);
            }

            g.fillRect(leftBar);
            g.strokeRect(leftTank);

            // Locale.US keeps the decimal separator a period whatever the device locale.
            String s = String.format(Locale.US, format, unit.convertTo(profile.getRemainingLeft()));
            g.drawText(s, leftVal, leftStyle, color);

            g.setStrokeColor(-1);
            if (profile.getRemainingRight() < profile.getTotalFuelCapacity() / 8 / 2) {
                color = -56273;
                g.setFillColor(color);
                g.setStrokeColor(-56273);
            } else if (profile.getRemainingRight() < profile.getTotalFuelCapacity() / 4 / 2) {
                color = -1052896;
                g.setFillColor(color);
            } else {
                color = -16711936;
                g.setFillColor(color);
            }
            g.fillRect(rightBar);
            g.strokeRect(rightTank);

            s = String.format(Locale.US, format, unit.convertTo(profile.getRemainingRight()));
            g.drawText(s, rightVal, rightStyle, color);

            g.drawText(label, midVal, midStyle, -1);


            // Moves to the selector's pivot near the bottom centre. Tank 1 and tank 2 tilt the
            // selector in opposite directions, and any other value leaves it upright. The outer
            // restoreState undoes this transform.
            g.translateBy(50f, 65.5f);
            switch (profile.getSelectedTank()) {
                case 1 : g.rotateBy(-30);
                    break;
                case 2 : g.rotateBy(30);
                    break;
                default : break;
            }

            g.setFillColor(SelectorPath.FILL_COLOR);
            g.fillPath(selectorPath.getPath());
        } else { // no profile data
            g.setStrokeColor(-1);
            g.strokeRect(leftTank);
            g.strokeRect(rightTank);
        }


        g.restoreState();

    }

    /**
     * Clearing this flag also clears flight, but setting it true does not restore flight; only
     * setFlightValid sets flight true.
     */
    public void setBluetoothValid(boolean bluetoothValid) {
        this.bluetoothValid = bluetoothValid;
        if (!bluetoothValid) {
            flightValid = false;
        }
    }

    public void setGaugesValid(boolean gaugesValid) {
        this.gaugesValid = gaugesValid;
        if (!gaugesValid) {
            flightValid = false;
        }
    }

    public void setFlightValid(boolean flightValid) {
        this.flightValid = flightValid;
    }

    public void setProfile(EmaxProfile profile) {
        this.profile = profile;
        // height of a full tank bar; each tank holds half the total capacity
        float height = canvasSize - textHeight - canvasSize / 3;
        // height is a full tank bar, about 44.7 units. A tank holding half the total gives a bar
        // of that full height, whose top meets the outline at about 33.3; a bar always grows up
        // from 78.
        float lh = profile.getRemainingLeft()/profile.getTotalFuelCapacity() * 2 * height;
        float rh = profile.getRemainingRight()/profile.getTotalFuelCapacity() * 2 * height;
        leftBar = factory.getRect(barMargin, canvasSize / 3 + height - lh,
                barMargin + barWidth, canvasSize - textHeight);
        rightBar = factory.getRect(canvasSize - barMargin - barWidth, canvasSize / 3 + height - rh,
                canvasSize - barMargin, canvasSize - textHeight);

        unit = profile.getFuelUnit();
        // Units with a ratio above 1 get one decimal place, and the others are shown as whole
        // numbers.
        if (unit.getRatio() > 1) {
            format = "%.1f";
        } else {
            format = "%.0f";
        }
        label = unit.getLabel();
    }

}
