/*
 * Edits the fuel added to the left and right tanks. Each side column shows initial, added and
 * resulting fuel, the middle column sums both tanks, and the bottom row gives the total weight.
 * setProfile loads capacities and current values in the profile's fuel unit. The FULL and TAB
 * buttons and the up/down controls change the added amounts, and refresh recomputes the sums.
 * getAddedLeft and getAddedRight convert the amounts back for storage. setProfile must be called
 * before refresh or any button press, since both use the profile and unit.
 */
package com.callazo.ui;

import com.callazo.data.EmaxProfile;
import com.callazo.graphics.CColor;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;
import com.callazo.utility.Units;
import com.callazo.view.ViewController;
import com.callazo.widget.CButton;
import com.callazo.widget.CViewContainer;
import com.callazo.widget.FuelSelector;
import com.callazo.widget.GridContainer;
import com.callazo.widget.LinearContainer;
import com.callazo.widget.TextView;
import com.callazo.widget.UpDownValue;
import com.callazo.widget.ValueView;

public class InitialFuelView extends LinearContainer
{
	public static final float TEXTSIZE = 32;
	public static final int DIGITS = 7;
	/**
	 * Half the total fuel capacity in display units: the most one tank can hold.
	 */
	private float full;
	/**
	 * Half the tab capacity in display units: the level the TAB buttons fill to.
	 */
	private float tab;
	private TextStyle valueStyle;
	private TextStyle plainStyle;
	private TextStyle boldStyle;
	private Units.Unit unit;
	private CButton fullLeft;
	private CButton fullRight;
	private CButton tabLeft;
	private CButton tabRight;
	private ValueView initialLeft;
	private UpDownValue addedLeft;
	private ValueView totalLeft;
	private ValueView initialRight;
	private UpDownValue addedRight;
	private ValueView totalRight;
	private ValueView initialTotal;
	private ValueView addedTotal;
	private ValueView totalTotal;
	private ValueView totalMass;
	private FuelSelector selector;
	private TextView massLabel;
	private EmaxProfile profile;

	public InitialFuelView(DialogData d, GraphicsFactory factory)
	{
		super(CViewContainer.Direction.VERTICAL, factory, true);

		// Three columns: left tank, both tanks, right tank.
		GridContainer initialFuelGrid = new GridContainer(3, factory);
		setBackgroundColor(-1);
		setDividerColor(CColor.argb(0x40, 0, 0, 0));

		valueStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal, TextStyle.Alignment.center, (float)Math.ceil(getFactory().pointsToPixels(TEXTSIZE)));
		plainStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal, TextStyle.Alignment.center, (float)Math.ceil(getFactory().pointsToPixels(TEXTSIZE)));
		boldStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.bold, TextStyle.Alignment.center, (float)Math.ceil(getFactory().pointsToPixels(TEXTSIZE*1.2f)));

		fullLeft = new CButton(boldStyle, "FULL", factory);
		fullRight = new CButton(boldStyle, "FULL", factory);
		tabLeft = new CButton(boldStyle, "TAB", factory);
		tabRight = new CButton(boldStyle, "TAB", factory);

		initialLeft = new ValueView(valueStyle, DIGITS, 1, factory);
		addedLeft = new UpDownValue(boldStyle, DIGITS, 1, factory);
		totalLeft = new ValueView(valueStyle, DIGITS, 1, factory);

		initialRight = new ValueView(valueStyle, DIGITS, 1, factory);
		addedRight = new UpDownValue(boldStyle, DIGITS, 1, factory);
		totalRight = new ValueView(valueStyle, DIGITS, 1, factory);

		initialTotal = new ValueView(valueStyle, DIGITS, 1, factory);
		addedTotal = new ValueView(valueStyle, DIGITS, 1, factory);
		totalTotal = new ValueView(valueStyle, DIGITS, 1, factory);

		// Weight is shown with no decimals.
		totalMass = new ValueView(valueStyle, DIGITS, 0, factory);

		LinearContainer rightCol = new LinearContainer(CViewContainer.Direction.VERTICAL, factory, false);
		rightCol.setAlignment(CViewContainer.Alignment.FILL);
		LinearContainer leftCol = new LinearContainer(CViewContainer.Direction.VERTICAL, factory, false);
		leftCol.setAlignment(CViewContainer.Alignment.FILL);
		leftCol.addViews(fullLeft, tabLeft);
		rightCol.addViews(fullRight, tabRight);

		LinearContainer plusEquals = new LinearContainer(CViewContainer.Direction.VERTICAL, factory, false);
		plusEquals.addViews(new TextView(plainStyle, "+", factory), addedTotal, new TextView(plainStyle, "=", factory));

		selector = new FuelSelector(factory);

		massLabel = new TextView(plainStyle, "", factory);

		// Rows are initial, added and resulting fuel, then the fill buttons around the tank
		// selector, then the weight with its unit label.
		initialFuelGrid.addViews(
				initialLeft,   initialTotal,   initialRight,
				   addedLeft,      plusEquals,    addedRight,
				   totalLeft,      totalTotal,    totalRight,
				leftCol,       selector,      rightCol,
				new TextView(plainStyle, "Weight", factory), totalMass, massLabel
		);

		addViews(initialFuelGrid);

		fullLeft.getObservable().subscribe(v ->
		{
			// Sets the added amount so the tank ends exactly full; with full 50 and initial 20,
			// added becomes 30.
			addedLeft.setValue(full - initialLeft.getValue());
			refresh();
		});
		tabLeft.getObservable().subscribe(v ->
		{
			addedLeft.setValue(tab - initialLeft.getValue());
			refresh();
		});
		fullRight.getObservable().subscribe(v ->
		{
			addedRight.setValue(full - initialRight.getValue());
			refresh();
		});
		tabRight.getObservable().subscribe(v ->
		{
			addedRight.setValue(tab - initialRight.getValue());
			refresh();
		});
		// Refreshes the owning dialog after a tank is chosen, so it can re-evaluate the OK
		// button's enabled state.
		selector.getObservable().subscribe(s -> d.refresh());
	}

	@Override
	public void setParent(ViewController parent)
	{
		super.setParent(parent);
	}

	@Override
	public void refresh()
	{
		// Totals are sums of the shown values; left initial 20 plus added 30 gives 50.
		totalLeft.setValue(initialLeft.getValue() + addedLeft.getValue());
		totalRight.setValue(initialRight.getValue() + addedRight.getValue());
		addedTotal.setValue(addedLeft.getValue() + addedRight.getValue());
		float total = initialTotal.getValue() + addedTotal.getValue();
		totalTotal.setValue(total);
		// fuel mass from volume at a fixed density factor of 0.71
		totalMass.setValue(profile.getMassUnit().convertTo(unit.convertFrom(total) * 0.71f));
		super.refresh();
	}

	/**
	 * Converts the shown amount from the fuel unit back into the unit the profile stores.
	 */
	public float getAddedRight()
	{
		return profile.getFuelUnit().convertFrom(addedRight.getValue());
	}

	public float getAddedLeft()
	{
		return profile.getFuelUnit().convertFrom(addedLeft.getValue());
	}

	public EmaxProfile getProfile()
	{
		return profile;
	}

	public void setProfile(EmaxProfile profile)
	{
		this.profile = profile;
		unit = profile.getFuelUnit();
		massLabel.setText(profile.getMassUnit().getLabel());

		// Units with a ratio above one show one decimal; others show whole numbers.
		int precision = unit.getRatio()>1? 1 : 0;
		initialTotal.setPrecision(precision);
		initialLeft.setPrecision(precision);
		initialRight.setPrecision(precision);
		addedTotal.setPrecision(precision);
		addedLeft.setPrecision(precision);
		addedRight.setPrecision(precision);
		totalTotal.setPrecision(precision);
		totalLeft.setPrecision(precision);
		totalRight.setPrecision(precision);

		// Capacities are split evenly between the two tanks.
		full = unit.convertTo(profile.getTotalFuelCapacity()/2);
		tab = unit.convertTo(profile.getTabFuelCapacity()/2);

		initialLeft.setValue(unit.convertTo(profile.getInitialLeft()));
		initialRight.setValue(unit.convertTo(profile.getInitialRight()));
		initialTotal.setValue(unit.convertTo(profile.getInitialLeft() + profile.getInitialRight()));

		// Keeps each tank between empty and full: the added amount can go as low as minus the
		// initial fuel and as high as the space left.
		addedLeft.setMaxValue(full - initialLeft.getValue());
		addedLeft.setMinValue(-initialLeft.getValue());
		addedLeft.setValue(unit.convertTo(profile.getAddedLeft()));

		addedRight.setMaxValue(full - initialRight.getValue());
		addedRight.setMinValue(-initialRight.getValue());
		addedRight.setValue(unit.convertTo(profile.getAddedRight()));

		selector.setSelected(profile.getSelectedTank());
		// Recomputes the totals for the newly loaded values.
		refresh();
	}

	public int getSelectedTank()
	{
		return selector.getSelected();
	}
}
