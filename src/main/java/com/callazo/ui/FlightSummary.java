/*
 * Shows a read-only summary of the flight: flight time, total time and the remaining fuel per tank
 * and in total, all taken from an EmaxProfile.
 */
package com.callazo.ui;

import com.callazo.data.EmaxProfile;
import com.callazo.data.FlightTime;
import com.callazo.graphics.TextStyle;
import com.callazo.utility.Units;

import java.util.Locale;

public class FlightSummary extends DialogData
{
	DialogItem flightTime, ttis, fuelLeft, fuelRight, fuelTotal;

	public FlightSummary()
	{
		super(Type.CHOICE, "Flight Summary", OK);
		TextStyle style = new TextStyle(TextStyle.FontFamily.systemDefault, TextStyle.FontStyle.bold, TextStyle.Alignment.left, 18f);
		flightTime = new DialogItem(DialogItem.Style.VALUE, "Flight time (hh:mm)", style);
		ttis = new DialogItem(DialogItem.Style.VALUE, "TTIS (hrs)", style);
		fuelLeft = new DialogItem(DialogItem.Style.VALUE, "Remaining fuel - left", style);
		fuelRight = new DialogItem(DialogItem.Style.VALUE, "Remaining fuel - right", style);
		fuelTotal = new DialogItem(DialogItem.Style.VALUE, "Remaining fuel - total", style);
		setItems(flightTime, ttis, fuelLeft, fuelRight, fuelTotal);
	}

	/**
	 * Converts each stored fuel amount into the profile's fuel unit and formats it with the
	 * profile's fuel format. It then shows the dialog and ignores which button closes it.
	 */
	public void show(EmaxProfile profile)
	{
		FlightTime times = profile.getFlightTime();
		flightTime.setValue(times.getFlightString());
		ttis.setValue(times.getTotalString());
		String format = profile.getFuelFormat();
		Units.Unit u = profile.getFuelUnit();
		fuelLeft.setValue(String.format(Locale.US, format, u.convertTo(profile.getRemainingLeft())));
		fuelRight.setValue(String.format(Locale.US, format, u.convertTo(profile.getRemainingRight())));
		fuelTotal.setValue(String.format(Locale.US, format, u.convertTo(profile.getRemaining())));
		// The unit label gets a plural "s" in the title.
		setTitle("Flight summary -  fuel in " + u.getLabel() + "s");
		this.show().subscribe((button, t) -> {});
	}
}
