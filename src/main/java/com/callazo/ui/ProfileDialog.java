/*
 * Lets the user pick an aircraft type for an engine data source and replaces the source's profile
 * with a new one of that type. The constructor fills the spinner with every aircraft type in
 * declaration order, so a spinner index equals the type's ordinal. chooseProfile relies on this
 * both to preselect the current type and to turn the chosen index back into a type when OK is
 * pressed.
 */
package com.callazo.ui;

import com.callazo.data.EmaxProfile;
import com.callazo.data.EmaxSource;

/**
 * Dialog Data for aircraft profile choice.
 */
public class ProfileDialog extends DialogData {
    private final DialogItem aircraftChoice = new DialogItem(DialogItem.Style.SPINNER, "Aircraft type");

    public ProfileDialog() {
        super(Type.CHOICE, "Choose profile for ", OK, CANCEL);
        for(EmaxProfile.AircraftType type : EmaxProfile.AircraftType.values()) {
            aircraftChoice.addChoice(type);
        }
        addItem(aircraftChoice);
    }

    /**
     * Allow user to choose an aircraft profile.
     *
     * @param source emax source representing a engine data source
     */
    public void chooseProfile(EmaxSource source) {
        setTitle("Choose profile for " + source.getName());

        // Set the current profile
        aircraftChoice.setSelected(0);
        // Captured before the dialog opens so that the OK handler can copy the old profile's data
        // into the new one.
        final EmaxProfile oldProfile = source.getProfile();
        if(oldProfile != null ) {
            for (EmaxProfile.AircraftType type : EmaxProfile.AircraftType.values()) {
                if (oldProfile.getType().equals(type)) {
                    aircraftChoice.setSelected(type.ordinal());
                    break;
                }
            }
        }

        show().subscribe(ok -> {
            if( ok == DialogData.OK) {
                // The new profile keeps the source's address and name, and any earlier data is
                // copied across, so changing the type does not discard it.
                EmaxProfile newProfile = new EmaxProfile(EmaxProfile.AircraftType.values()[aircraftChoice.getSelected()], source.getAddress(), source.getName());
                if(oldProfile != null) {
                    newProfile.copyData(oldProfile);
                }
                source.setProfile(newProfile);
            }

        });
    }
}
