/*
 * Lets the user pick display units for ten measured quantities of an aircraft profile and writes
 * the choices back into it. The constructor gives each quantity a spinner limited to suitable
 * units. setProfile must be called before show, because it preselects each spinner from the
 * profile and also stores the profile that show writes to. show maps the button result: on OK
 * every selection is copied into the profile, and the button is passed on unchanged either way.
 */
package com.callazo.ui;

import com.callazo.data.EmaxProfile;
import com.callazo.utility.Units;

import io.reactivex.Single;

/**
 * Dialog Data class for units selection
 */
public class UnitsDialog extends DialogData {
    /**
     * This stays null until setProfile is called, and show dereferences it when OK is pressed.
     */
    private EmaxProfile profile;

    private UnitSelection fuel = new UnitSelection("Fuel");
    private UnitSelection distance;
    private UnitSelection speed;
    private UnitSelection oat;
    private UnitSelection altitude;
    private UnitSelection cht;
    private UnitSelection egt;
    private UnitSelection oilPressure;
    private UnitSelection oilTemp;
    private UnitSelection mass;

    public UnitsDialog() {
        super(Type.CHOICE, "Units", OK, CANCEL);
        // Set item existence and appropriate possible unit selections
        fuel.addUnits(Units.Unit.USGAL, Units.Unit.LITER, Units.Unit.IMPGAL);

        distance = new UnitSelection("Distance");
        distance.addUnits(Units.Unit.NM, Units.Unit.KM, Units.Unit.MILE);

        speed = new UnitSelection("Speed");
        speed.addUnits(Units.Unit.KNOT, Units.Unit.KMH, Units.Unit.MPH);

        oat = new UnitSelection("OAT");
        oat.addUnits(Units.Unit.CELSIUS, Units.Unit.FARENHEIT, Units.Unit.KELVIN);

        altitude = new UnitSelection("Altitude");
        altitude.addUnits(Units.Unit.FOOT, Units.Unit.METER);

        cht = new UnitSelection("CHT");
        cht.addUnits(Units.Unit.CELSIUS, Units.Unit.FARENHEIT, Units.Unit.KELVIN);

        egt = new UnitSelection("EGT");
        egt.addUnits(Units.Unit.CELSIUS, Units.Unit.FARENHEIT, Units.Unit.KELVIN);

        oilPressure = new UnitSelection("Oil pressure");
        oilPressure.addUnits(Units.Unit.PSI, Units.Unit.KPA);

        oilTemp = new UnitSelection("Oil temperature");
        oilTemp.addUnits(Units.Unit.CELSIUS, Units.Unit.FARENHEIT, Units.Unit.KELVIN);

        mass = new UnitSelection("Mass");
        mass.addUnits(Units.Unit.LB, Units.Unit.KG);

        // The items are handed over in this order, which is not the order in which they were
        // built.
        setItems(oat, fuel, distance, speed, altitude, mass, cht, egt, oilTemp, oilPressure);
    }

    public void setProfile(EmaxProfile profile) {
        this.profile = profile;
        // Assign initial values based on the selected aircraft profile
        fuel.setValue(profile.getFuelUnit());
        // setValue selects the matching choice. A unit not among the choices is only logged, and
        // the spinner keeps its previous selection.
        distance.setValue(profile.getDistUnit());
        speed.setValue(profile.getSpeedUnit());
        oat.setValue(profile.getOatUnit());
        cht.setValue(profile.getChtUnit());
        egt.setValue(profile.getEgtUnit());
        altitude.setValue(profile.getAltUnit());
        oilTemp.setValue(profile.getOiltUnit());
        oilPressure.setValue(profile.getOilpUnit());
        mass.setValue(profile.getMassUnit());
    }
    /**
     * Show the dialog; when OK is pressed, the selected units are stored in the profile.
     */
    @Override
    public Single<DialogItem> show() {
        // The profile writes run inside map, so they happen only when the returned Single is
        // subscribed to, and before the subscriber receives the button.
        return super.show().map(button -> {
            if( button == OK) {
                // getSelectedUnit returns null when the selected index is past the choices or the
                // choice is not a Unit, so each setter here may receive null.
                profile.setFuelUnit(fuel.getSelectedUnit());
                profile.setDistUnit(distance.getSelectedUnit());
                profile.setSpeedUnit(speed.getSelectedUnit());
                profile.setOatUnit(oat.getSelectedUnit());
                profile.setChtUnit(cht.getSelectedUnit());
                profile.setEgtUnit(egt.getSelectedUnit());
                profile.setAltUnit(altitude.getSelectedUnit());
                profile.setOiltUnit(oilTemp.getSelectedUnit());
                profile.setOilpUnit(oilPressure.getSelectedUnit());
                profile.setMassUnit(mass.getSelectedUnit());
            }
            return button;
        });
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
