package com.callazo.ui;

import com.callazo.logging.CJLog;
import com.callazo.utility.Units;

/**
 * A UnitSelection is a DialogItem consisting of a spinner with choices
 * limited to appropriate units.
 *
 * The constructor must provide a "tag" defining the purpose for which
 * measured values are to be displayed.
 *
 * The list of possible units is set by a addUnits method.
 *
 */
public class UnitSelection extends DialogItem {
    /**
     * Constructor
     *
     * @param text Description of purpose of measurement selected through spinner.
     */
    public UnitSelection(String text) {
        super(Style.SPINNER, text);
    }

    /**
     * Add a list of units to the choices for this spinner.
     *
     * @param units varargs list of units to add to the choices.
     */
    public void addUnits(Units.Unit... units) {
        for(Units.Unit unit : units) {
            addChoice(unit);
        }
    }

    /**
     * Return the unit currently selected.
     *
     * @return Unit currently selected
     */
    public Units.Unit getSelectedUnit() {
        // Returns null when the selection is past the end of the choices or the selected choice is
        // not a Unit.
        if (getSelected() < getChoices().size()) {
            Object sel = getChoices().get(getSelected());
            if (sel instanceof Units.Unit) {
                return (Units.Unit) sel;
            }
        }
        return null;
    }

    public void setValue(Units.Unit unit) {
        // A unit that is not among the choices gives -1. It is then logged and the current
        // selection is left unchanged.
        int index = getChoices().indexOf(unit);
        if(index >= 0 && index < getChoices().size()) {
            setSelected(index);
        }
        else {
            CJLog.logMsg("Unit %s not in choices", unit);
        }
    }
}
