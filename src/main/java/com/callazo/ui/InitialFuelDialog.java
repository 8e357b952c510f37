/*
 * Asks for the fuel added before a flight, using an InitialFuelView, and saves the result into the
 * profile.
 */
package com.callazo.ui;

import com.callazo.data.EmaxProfile;
import com.callazo.graphics.GraphicsFactory;

public class InitialFuelDialog extends DialogData
{
	private DialogItem ok;
	private final InitialFuelView initialFuelView;

	public InitialFuelDialog(GraphicsFactory factory)
	{
		super(Type.CHOICE, "Initial Fuel");
		setChime(true);
		ok = new DialogItem(DialogItem.Style.BUTTON, "OK")
		{
			@Override
			public boolean isEnabled()
			{
				// Reads initialFuelView when it is called, so it works even though the view is
				// created after the button; OK stays disabled until a tank is selected.
				return initialFuelView.getSelectedTank() != 0;
			}
		};
		setPositive(ok);
		initialFuelView = new InitialFuelView(this, factory);
		addItem(new DialogItem(initialFuelView));
	}

	public void getInitialFuel(EmaxProfile profile, int runnumber)
	{
		// -1 keeps the profile's current run number.
		if(runnumber != -1)
			profile.setRunNumber(runnumber);
		initialFuelView.setProfile(profile);
		setTitle("Initial fuel - " + profile.getFuelUnit().getLabel());
		this.show().subscribe(ok ->
		{
			profile.setAdded(initialFuelView.getAddedLeft(), initialFuelView.getAddedRight());
			profile.setSelectedTank(initialFuelView.getSelectedTank());
			profile.save(BlueMAXAppDelegate.getDelegate().getDefaultDataStore());
		});
	}
}
