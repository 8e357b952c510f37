/*
 * Holds one aircraft's settings, display units and a left/right fuel ledger, and stores them as
 * JSON in a DataStore under PROFILE_KEY plus the address. The ledger keeps initial, added and used
 * amounts per tank, and the getRemaining methods derive what is left from them. setUsed books the
 * rise in a running total. setRunNumber, or a fall in that total, rolls what is left into initial
 * and starts again. save writes the profile and keeps an address list under SAVED_PROFILES;
 * restore and getSavedProfiles read profiles back. AircraftType supplies the per-model limits
 * behind the capacity getters and the tank-switch advice.
 */
package com.callazo.data;

import com.callazo.logging.CJLog;
import com.callazo.ui.DataStore;
import com.callazo.utility.Units;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class EmaxProfile {

    private static final long SWITCH_TIME = 600000;     // 600,000mS = 10 minutes

    public static final String PROFILE_KEY = "profile_";
    public static final String SAVED_PROFILES = "profile_list";

    /**
     * Per-model constants fixed by each constant's constructor arguments; getMaxFuel, getTabsFuel
     * and getMaxImbalance feed the profile's capacity getters and shouldSwitchTanks, and toString
     * returns the description, so a list of types shows that text.
     */
    public enum AircraftType
    {
        SR22NA_G3 (0,"SR22 G3 Normally aspirated", 1.06308E07F, 2700F, 99990F, 228005F, 6, 0, 348.25f, 227.12f, 37.0f),
        SR22TN_G3     (0,"SR22 G3 Turbo Normalized", 1.06308E07F, 2700F, 99990F, 228005F, 6, 1, 348.25f, 227.12f,37.0f),
        SR22NA_G2 (0,"SR22 G1/G2 Normally aspirated", 1.06308E07F, 2700F, 99990F, 228005F, 6, 0, 306.6f, 178f, 37.0f),
        SR22TN_G2     (0,"SR22 G2 Turbo Normalized", 1.06308E07F, 2700F, 99990F, 228005F, 6, 1, 306.6f, 178f,37.0f),
        SR20 (0,"SR20", 1.06308E07F, 2700F, 99990F, 147100F, 6, 0, 212f, 98f, 28.0f);

        int value;
        String description;
        float bfsc;
        float maxrpm;
        float maxmp;
        float maxpower;
        int ncyls;
        int nTits;
        float maxFuel;
        float tabsFuel;
        /**
         * Left-right remaining difference above which shouldSwitchTanks may advise a switch, 37.0
         * for the four SR22 constants and 28.0 for SR20.
         */
        float maxImbalance;

        public float getMaxFuel() {
            return maxFuel;
        }


        public int getValue() {return value;}
        public float getBfsc() {return bfsc;}
        public float getMaxrpm() {return maxrpm;}
        public float getMaxmp() {return maxmp;}
        public float getMaxpower() {return maxpower;}
        public int getNcyls() {return ncyls;}
        public int getnTits() {return nTits;}


        public String getDescription() {
            return description;
        }

        public float getTabsFuel() {
            return tabsFuel;
        }

        public float getMaxImbalance() {
            return maxImbalance;
        }

        AircraftType(int value, String description, float bfsc, float maxrpm, float maxmp, float maxpower, int ncyls, int nTits, float maxFuel, float tabsFuel, float maxImbalance) {
            this.value = value;
            this.description = description;
            this.bfsc = bfsc;
            this.maxrpm = maxrpm;
            this.maxmp = maxmp;
            this.maxpower = maxpower;
            this.ncyls = ncyls;
            this.nTits = nTits;
            this.maxFuel = maxFuel;
            this.tabsFuel = tabsFuel;
            this.maxImbalance = maxImbalance;
        }

        public String toString() {
            return description;
        }

    }

    /**
     * Values for selectedTank: setUsed books to one tank for TANK_LEFT or TANK_RIGHT and splits
     * evenly for TANK_UNKNOWN or any other value.
     */
    public static final int TANK_UNKNOWN = 0;
    public static final int TANK_LEFT = 1;
    public static final int TANK_RIGHT = 2;

    public static final float AVGAS_SG = 0.71f;

    /**
     * getJson writes only Expose-annotated fields, so these make up the saved profile; remaining
     * fuel per tank is initial plus added minus used, floored at 0.
     */
    @Expose(deserialize = true, serialize = true) private float usedLeft = 0;
    @Expose(deserialize = true, serialize = true) private float usedRight = 0;
    @Expose(deserialize = true, serialize = true) private float addedLeft = 0;
    @Expose(deserialize = true, serialize = true) private float addedRight = 0;
    @Expose(deserialize = true, serialize = true) private float initialLeft = 0;
    @Expose(deserialize = true, serialize = true) private float initialRight = 0;
    /**
     * Stays -1 until setRunNumber is first called, so any other run number passed in counts as a
     * change and restarts the ledger.
     */
    @Expose(deserialize = true, serialize = true) private int runNumber = -1;
    @Expose(deserialize = true, serialize = true) private int selectedTank = TANK_UNKNOWN;
    /**
     * toString and the capacity and cylinder getters read through type, so a profile needs one
     * before they are called.
     */
    @Expose(deserialize = true, serialize = true) private AircraftType type;
    @Expose(deserialize = true, serialize = true) private String address;
    @Expose(deserialize = true, serialize = true) private String name;
    @Expose(deserialize = true, serialize = true) private FlightTime flightTime;

    @Expose(deserialize = true, serialize = true) private Units.Unit fuelUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit oatUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit distUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit chtUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit egtUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit oilpUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit oiltUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit mpUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit speedUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit altUnit;
    @Expose(deserialize = true, serialize = true) private Units.Unit massUnit;

    /**
     * Not exposed, so left out of the JSON: after restore, lastSwitched is 0, gson is null until
     * getJson runs and fuelReset is false.
     */
    private long lastSwitched;
    private Gson gson;
    /**
     * Set true by updateInitial and cleared by setRunNumber and setAdded, so it stays true after
     * setUsed restarts the ledger until one of those runs.
     */
    private boolean fuelReset;

    private EmaxProfile() {
        defaultUnits();
    }

    /**
     * Fuel amounts start at 0 and runNumber at -1; every unit field gets its default from
     * defaultUnits.
     */
    public EmaxProfile(AircraftType type, String address, String name) {
        this.type = type;
        this.address = address;
        this.name = name;
        defaultUnits();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Overwrites all eleven unit fields; both constructors call it, and restore calls it again for
     * JSON that has no fuelUnit entry.
     */
    private void defaultUnits() {
        fuelUnit = Units.Unit.USGAL;
        oatUnit = Units.Unit.CELSIUS;
        distUnit = Units.Unit.NM;
        chtUnit = Units.Unit.FARENHEIT;
        egtUnit = Units.Unit.FARENHEIT;
        oilpUnit = Units.Unit.PSI;
        oiltUnit = Units.Unit.FARENHEIT;
        mpUnit = Units.Unit.INHG;
        speedUnit = Units.Unit.KNOT;
        altUnit = Units.Unit.FOOT;
        massUnit = Units.Unit.LB;
    }

    /**
     * Carries over the fuel ledger, selected tank, run number, last switch time and all units from
     * another profile, leaving this profile's type, address, name and flightTime as they were.
     */
    public void copyData(EmaxProfile oldProfile) {
        initialLeft = oldProfile.initialLeft;
        initialRight = oldProfile.initialRight;
        usedLeft = oldProfile.usedLeft;
        usedRight = oldProfile.usedRight;
        addedLeft = oldProfile.addedLeft;
        addedRight = oldProfile.addedRight;
        selectedTank = oldProfile.selectedTank;
        selectedTank = oldProfile.selectedTank;
        selectedTank = oldProfile.selectedTank;
        runNumber = oldProfile.runNumber;
        lastSwitched = oldProfile.lastSwitched;
        fuelUnit = oldProfile.fuelUnit;
        oatUnit = oldProfile.oatUnit;
        distUnit = oldProfile.distUnit;
        chtUnit = oldProfile.chtUnit;
        egtUnit = oldProfile.egtUnit;
        oilpUnit = oldProfile.oilpUnit;
        oiltUnit = oldProfile.oiltUnit;
        mpUnit = oldProfile.mpUnit;
        speedUnit = oldProfile.speedUnit;
        altUnit = oldProfile.altUnit;
        massUnit = oldProfile.massUnit;
    }

    public long getLastSwitched() {
        return lastSwitched;
    }

    /**
     * Stamps the current clock, which starts the SWITCH_TIME wait checked in shouldSwitchTanks.
     */
    public void setLastSwitched() {
        lastSwitched = System.currentTimeMillis();
    }

    /**
     * getJson has to run first, because it creates the gson field used for the address list.
     * Saving the same address again overwrites its JSON and leaves the list unchanged, so the list
     * holds each address once.
     */
    public void save(DataStore editor) {
        String s = getJson();
        editor.putString(PROFILE_KEY + address, s);
        List<String> devices = getSavedAddresses(editor);
        if (!devices.contains(address)) {
            // add to the saved addresses...
            devices.add(address);
            editor.putString(SAVED_PROFILES, gson.toJson(devices));
        }
    }

    public static List<String> getSavedAddresses(DataStore dataStore) {
        List<String> devices;
        Gson gson = new Gson();
        String jsonList = dataStore.getString(SAVED_PROFILES);
        // A null list means none was stored yet. A key such as PROFILE_KEY + "X1" yields "X1", and
        // writing the rebuilt list back makes later calls take the parse branch.
        if (jsonList == null) {
            // no saved list yet, build it from the stored profile keys
            devices = new ArrayList<>();
            Map<String, String> allEntries = dataStore.getAllStringEntries();
            for (String k: allEntries.keySet()) if (k.startsWith(PROFILE_KEY)) devices.add(k.substring(PROFILE_KEY.length()));
            dataStore.putString(SAVED_PROFILES, gson.toJson(devices));
        } else {
            Type list = new TypeToken<ArrayList<String>>(){}.getType();
            devices = gson.fromJson(jsonList, list);
        }
        return devices;
    }

    /**
     * Addresses whose stored JSON is gone are skipped because restore returns null for them; the
     * map is keyed by address.
     */
    public static Map<String, EmaxProfile> getSavedProfiles(DataStore dataStore) {
        List<String> addresses = getSavedAddresses(dataStore);
        Map<String, EmaxProfile> profiles = new HashMap<>();
        for (String address: addresses) {
            EmaxProfile profile = EmaxProfile.restore(address, dataStore);
            if (profile != null) profiles.put(address, profile);
        }
        return profiles;
    }

    /**
     * Passes each of the six fuel amounts through the given unit's convertFrom and writes the
     * result back in place; restore uses it once, for JSON without a fuelUnit entry.
     */
    private void convertFrom(Units.Unit fuelUnit) {
        addedLeft = fuelUnit.convertFrom(addedLeft);
        addedRight = fuelUnit.convertFrom(addedRight);
        initialRight = fuelUnit.convertFrom(initialRight);
        initialLeft = fuelUnit.convertFrom(initialLeft);
        usedRight = fuelUnit.convertFrom(usedRight);
        usedLeft = fuelUnit.convertFrom(usedLeft);

    }

    @Nullable
    public static EmaxProfile restore(String address, DataStore prefs) {
        // A missing entry gives null, which getSavedProfiles relies on to skip that address.
        String t = prefs.getString(PROFILE_KEY + address);
        if (t == null) return null;
        else {
            Gson gson = new GsonBuilder().create();
            EmaxProfile profile = gson.fromJson(t, EmaxProfile.class);
            // Old profiles were saved without units. The constructor Gson uses sets the default
            // units, so the JSON itself is asked.
            if (!t.contains("\"fuelUnit\"")) {
                profile.defaultUnits();
                profile.convertFrom(Units.Unit.USGAL);    // assume old database in gallons
            }
            CJLog.logMsg("Restored profile %s", profile);
            return profile;
        }
    }

    public int getRunNumber() {
        return runNumber;
    }

    public boolean isFuelReset() {
        return fuelReset;
    }

    /**
     * A changed run number rolls the remaining fuel into initial through updateInitial. fuelReset
     * is cleared on every call, so the flag updateInitial sets here is already false when this
     * returns.
     */
    public void setRunNumber(int runNumber) {
        if (this.runNumber != runNumber) {
            CJLog.logMsg("Run number for %s set to %d, was %d", address, runNumber, this.runNumber);
            this.runNumber = runNumber;
            updateInitial();
        }
        fuelReset = false;
    }

    /**
     * Remaining fuel must be read before used and added are zeroed. Example: initialLeft 40,
     * addedLeft 5, usedLeft 12 gives initialLeft 33 and usedLeft and addedLeft 0, so remaining
     * stays 33.
     */
    private void updateInitial() {
        initialLeft = Math.max(0 ,getRemainingLeft());
        initialRight = Math.max(0, getRemainingRight());
        usedRight = 0;
        usedLeft = 0;
        addedLeft = 0;
        addedRight = 0;
        fuelReset = true;
    }

    public void setType(AircraftType type) {
        this.type = type;
    }

    public int getSelectedTank() {
        return selectedTank;
    }

    public String toString() {
        return type.getDescription();
    }

    /**
     * Builds the Expose-only Gson once and keeps it in the gson field, which save then reuses for
     * the address list.
     */
    public String getJson() {
        if (gson == null) gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }


    public void setSelectedTank(int selectedTank) {
        this.selectedTank = selectedTank;
    }

    /**
     * used is a running total. Only the increase since the last call is booked, either to the
     * selected tank or half to each. For example, with usedLeft 10, usedRight 8, the left tank
     * selected and used 20, usedLeft becomes 12. If used drops more than 1 below the booked total,
     * updateInitial runs first and all of used is booked. A smaller drop is booked as a negative amount.
     */
    public void setUsed(float used) {
        float soFar = usedLeft + usedRight;
        if (used < soFar - 1) {
            updateInitial();
            soFar = 0;
        }
        float f = used - soFar;
        switch (selectedTank) {

            case TANK_LEFT:
                usedLeft += f;
                break;
            case TANK_RIGHT:
                usedRight += f;
                break;
            // Unknown tank: usedLeft 10, usedRight 8 and used 20 give f = 2, booked as 1 to each
            // tank.
            default:
                usedLeft += f / 2;
                usedRight += f / 2;
                break;
        }
    }

    public float getRemainingLeft() {
        float f = initialLeft + addedLeft - usedLeft;
        // Clamped so overuse never shows as negative: initial 10, added 0 and used 12 give 0, not
        // -2.
        if (f < 0) f = 0;
        return f;
    }

    public float getRemainingRight() {
        float f = initialRight + addedRight - usedRight;
        if (f < 0) f = 0;
        return f;
    }

    public float getRemaining() {
        return getRemainingLeft() + getRemainingRight();
    }

    public float getTotalFuelCapacity() {
        return type.getMaxFuel();
    }

    public int getTitCnt() {
        return type.getnTits();
    }

    public float getInitialLeft() {
        return initialLeft;
    }

    public float getAddedLeft() {
        return addedLeft;
    }

    /**
     * Replaces the added amounts rather than adding to them, and clears fuelReset.
     */
    public void setAdded(float addedLeft, float addedRight) {
        this.addedLeft = addedLeft;
        this.addedRight = addedRight;
        fuelReset = false;
    }

    public float getAddedRight() {
        return addedRight;
    }

    public float getInitialRight() {
        return initialRight;
    }

    public AircraftType getType() {
        return type;
    }

    public float getTabFuelCapacity() {
        return type.getTabsFuel();
    }

    public int getNCyls() {
        return type.getNcyls();
    }

    public String getAddress() {
        return address;
    }

    /**
     * Advises a switch only when three things hold: SWITCH_TIME has passed since lastSwitched; a
     * tank is below 10 or the imbalance exceeds the type's maxImbalance; and the selected tank is
     * not the fuller one. Example on an SR22 11 minutes after the last switch: left 50, right 10
     * with the right tank selected gives imbal 40 > 37 and true, while the left tank selected
     * gives false. With TANK_UNKNOWN the last test passes only when left is not fuller.
     */
    public boolean shouldSwitchTanks() {
        float imbal = getRemainingLeft() - getRemainingRight();
        return (System.currentTimeMillis() > (lastSwitched + SWITCH_TIME)) && (
                (Math.abs(imbal) > type.getMaxImbalance()) || (getRemainingRight() < 10) || (getRemainingLeft() < 10))
                    && ((imbal > 0) == (selectedTank == TANK_RIGHT));  // only switch when the selected tank is not the fuller one
    }

    public FlightTime getFlightTime() {
        return flightTime;
    }

    public void setFlightTime(FlightTime flightTime) {
        this.flightTime = flightTime;
    }

    /**
     * USGAL and IMPGAL get one decimal and every other unit a whole number, so 12.34 prints as
     * 12.3 or as 12.
     */
    public String getFuelFormat() {
        String fmt;
        switch (fuelUnit) {
            case USGAL:
            case IMPGAL:
                fmt = "%.1f";
                break;
            default:
                fmt = "%.0f";
                break;
        }
        return fmt;
    }

    public float getUsedLeft() {
        return usedLeft;
    }

    public float getUsedRight() {
        return usedRight;
    }

    /**
     * The same sum setUsed compares against as soFar.
     */
    public float getFuelUsed() {
        return usedLeft + usedRight;
    }

    public Units.Unit getFuelUnit() {
        return fuelUnit;
    }

    public void setFuelUnit(Units.Unit fuelUnit) {
        this.fuelUnit = fuelUnit;
    }

    public Units.Unit getOatUnit() {
        return oatUnit;
    }

    public void setOatUnit(Units.Unit oatUnit) {
        this.oatUnit = oatUnit;
    }

    public Units.Unit getDistUnit() {
        return distUnit;
    }

    public void setDistUnit(Units.Unit distUnit) {
        this.distUnit = distUnit;
    }

    public Units.Unit getChtUnit() {
        return chtUnit;
    }

    public void setChtUnit(Units.Unit chtUnit) {
        this.chtUnit = chtUnit;
    }

    public Units.Unit getEgtUnit() {
        return egtUnit;
    }

    public void setEgtUnit(Units.Unit egtUnit) {
        this.egtUnit = egtUnit;
    }

    public Units.Unit getOilpUnit() {
        return oilpUnit;
    }

    public void setOilpUnit(Units.Unit oilpUnit) {
        this.oilpUnit = oilpUnit;
    }

    public Units.Unit getOiltUnit() {
        return oiltUnit;
    }

    public void setOiltUnit(Units.Unit oiltUnit) {
        this.oiltUnit = oiltUnit;
    }

    public Units.Unit getMpUnit() {
        return mpUnit;
    }

    public void setMpUnit(Units.Unit mpUnit) {
        this.mpUnit = mpUnit;
    }

    public Units.Unit getSpeedUnit() {
        return speedUnit;
    }

    public Units.Unit getAltUnit() {
        return altUnit;
    }

    public void setAltUnit(Units.Unit altUnit) {
        this.altUnit = altUnit;
    }

    public void setSpeedUnit(Units.Unit speedUnit) {
        this.speedUnit = speedUnit;
    }

    public Units.Unit getMassUnit() {
        return massUnit;
    }

    public void setMassUnit(Units.Unit massUnit) {
        this.massUnit = massUnit;
    }
}
