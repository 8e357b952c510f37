/*
 * Lays out the per-tank fuel figures for a profile in a three-column grid: initial plus added,
 * used and remaining, each shown as a left value, a label and a right value. A left/right tank
 * selector sits on the last row. setProfile converts every figure into the profile's fuel unit,
 * sets the decimal places and the selected tank, then refreshes. getSelectedTank reads the
 * selector back for the dialog that saves it.
 */
package com.callazo.ui;

import com.callazo.data.EmaxProfile;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;
import com.callazo.utility.Units;
import com.callazo.widget.FuelSelector;
import com.callazo.widget.GridContainer;
import com.callazo.widget.TextView;
import com.callazo.widget.ValueView;

/**
 *  This view can be used to control available settings for the Switch tanks function.
 */
public class SwitchTanksView extends GridContainer {
    public final static int DIGITS=7;
    public final static float TEXTSIZE = 32f;
    private EmaxProfile profile;

    /**
     * Field initialisers run after the super(3, factory) call, so getFactory() is used only once
     * the container constructor has run. The pixel size is rounded up to a whole number.
     */
    private TextStyle valueStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal,
            TextStyle.Alignment.center, (float)Math.ceil(getFactory().pointsToPixels(TEXTSIZE)));
    private TextStyle plainStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal,
            TextStyle.Alignment.center, (float)Math.ceil(getFactory().pointsToPixels(TEXTSIZE)));


    private ValueView initialLeft;
    private ValueView usedLeft;
    private ValueView initialRight;
    private ValueView usedRight;
    private ValueView totalLeft;
    private ValueView totalRight;
    private FuelSelector selector;

    public SwitchTanksView(GraphicsFactory factory) {
        super(3, factory);
        initialLeft = new ValueView(valueStyle, DIGITS, 1, factory);
        usedLeft = new ValueView(valueStyle, DIGITS, 1, factory);
        initialRight = new ValueView(valueStyle, DIGITS, 1, factory);
        usedRight = new ValueView(valueStyle, DIGITS, 1, factory);
        totalLeft = new ValueView(valueStyle, DIGITS, 1, factory);
        totalRight = new ValueView(valueStyle, DIGITS, 1, factory);
        selector = new FuelSelector(factory);

        setBackgroundColor(-1); // white
        // Twelve views are added in groups of three to match the three columns: left value, label,
        // right value for Initial, Used and Rmng, then L, the selector and R.
        addViews(initialLeft, new TextView(plainStyle, "Initial", factory), initialRight,
                usedLeft, new TextView(plainStyle, "Used", factory), usedRight,
                totalLeft, new TextView(plainStyle, "Rmng", factory), totalRight,
                new TextView(plainStyle, "L", factory), selector, new TextView(plainStyle, "R", factory));
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    public EmaxProfile getProfile() {
        return profile;
    }

    public void setProfile(EmaxProfile profile) {
        this.profile = profile;
        Units.Unit unit = profile.getFuelUnit();
        // A unit ratio above 1 gives one decimal place, and anything else gives whole numbers. For
        // example, a ratio of 1.0 gives 0 decimals.
        int precision = (unit.getRatio() > 1f) ? 1:0;
        initialLeft.setPrecision(precision);
        initialRight.setPrecision(precision);
        usedLeft.setPrecision(precision);
        usedRight.setPrecision(precision);
        totalLeft.setPrecision(precision);
        totalRight.setPrecision(precision);
        // The Initial row shows the initial quantity plus any fuel added. For example, 20 initial
        // and 5 added show as 25 before unit conversion.
        initialLeft.setValue(unit.convertTo(profile.getInitialLeft()+profile.getAddedLeft()));
        initialRight.setValue(unit.convertTo(profile.getInitialRight()+profile.getAddedRight()));
        usedLeft.setValue(unit.convertTo(profile.getUsedLeft()));
        usedRight.setValue(unit.convertTo(profile.getUsedRight()));
        totalLeft.setValue(unit.convertTo(profile.getRemainingLeft()));
        totalRight.setValue(unit.convertTo(profile.getRemainingRight()));
        // The selector starts from the profile's stored tank, so pressing OK without a change
        // saves the same tank again.
        selector.setSelected(profile.getSelectedTank());
        refresh();

    }

    public int getSelectedTank() {
        return selector.getSelected();
    }

}
