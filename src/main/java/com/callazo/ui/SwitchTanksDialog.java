/*
 * Shows the tank switch view for a profile, with the profile's fuel unit label in the title.
 * Pressing OK stores the tank chosen in the view and saves the profile to the delegate's default
 * data store. Any other result, such as the Initial fuel button, instead calls the delegate's
 * getInitialFuel with -1.
 */
package com.callazo.ui;

import com.callazo.data.EmaxProfile;
import com.callazo.graphics.GraphicsFactory;

/**
 * Dialog Data class for switch tanks information
 */
public class SwitchTanksDialog  extends DialogData{
    private final SwitchTanksView tanksView;

    public SwitchTanksDialog(GraphicsFactory factory) {
        super(Type.CHOICE, "Switch tanks", OK, new DialogItem(DialogItem.Style.BUTTON, "Initial fuel"));
        setChime(true);
        tanksView = new SwitchTanksView(factory);
        addItem(new DialogItem(tanksView));
    }

    public void switchTanks(EmaxProfile profile) {
        tanksView.setProfile(profile);
        setTitle("Switch tanks - "+profile.getFuelUnit().getLabel());
        show().subscribe(ok -> {
            if(ok == OK) {
                profile.setSelectedTank(tanksView.getSelectedTank());
                profile.save(BlueMAXAppDelegate.getDelegate().getDefaultDataStore());
            }
            else {
                BlueMAXAppDelegate.getDelegate().getInitialFuel(-1);
            }
        });
    }
}
