/*
 * Builds an engine-monitor display: dial gauges, two bar gauges for exhaust and head temperatures,
 * text groups for electrical, fuel and flight readings, and an overlaid message panel. start()
 * subscribes to a stream of data lists and passes the first element of each non-empty list to
 * updateValues(), which sets target values on the widgets. setValid() then restarts an animation
 * whose callback, at most about 30 times a second, steps every member of values toward its target
 * and refreshes. doLayout() picks one of two exhaust bar gauges from lastProfile and orients the
 * containers by aspect; a profile type change or a PROFILE_UPDATED event forces another layout.
 * stop() ends both subscriptions.
 */
package com.callazo.widget;

import com.callazo.animation.Animation;
import com.callazo.data.EmaxData;
import com.callazo.data.EmaxProfile;
import com.callazo.data.Message;
import com.callazo.graphics.CPoint;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.MessageSink;
import com.callazo.utility.UnitRatio;
import com.callazo.utility.Units;
import com.callazo.view.ViewController;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Gauges extends CViewContainer implements MessageSink {
    private static final float DATA_WIDTH = 91;
    private static final float LABEL_SIZE = 26;
    /**
     * The integer division 1000 / 30 gives 33, so the animation callback draws only when more than
     * 33 ms have passed since the last drawn frame.
     */
    private static final int ANIMATION_RATE = 30; //frames per second
    /**
     * Static, so both timestamps are shared by every Gauges instance; lastData only feeds the log
     * message for empty buffers, lastTime throttles animation frames.
     */
    static long lastData;
    static long lastTime;
    BarGauge tn;
    BarGauge na;
    BarGauge cht;
    StatusView status;
    Gauge rpm, mp, oilTemp, fuelFlow, oilPressure, power;
    BarGauge egt;
    private LinearContainer tempContainer;
    private SplitContainer gaugeSplit;
    private LinearContainer otherSplit;
    private LinearContainer gaugeContainer;
    private LinearContainer fuelContainer;
    private LinearContainer dataContainer;
    private float labelSize;
    private TextStyle valueStyle;
    private TextStyle labelStyle;
    private TimeValue utc;
    private Heading deviceName;
    private TextBoxGroup elecGroup;
    private final Field fuelHeading;
    private final Label altheading;
    private TextBoxGroup fuelGroup;
    private TextBoxGroup otherGroup;
    private boolean airDoor;
    private MessageView messageView;
    /**
     * Everything stepped on each animation frame and marked invalid by setValid(false); the
     * exhaust gauge in it is swapped by doLayout().
     */
    private HashSet<ValueAnimatable> values = new HashSet<>();
    private final Ranges chtRanges = new Ranges(Units.Unit.FARENHEIT, 100,
            new Range(230, -1),
            new Range(380, -16711936),
            new Range(400, -1052896),
            new Range(500, -56273)
    );
    /**
     * The same instance is passed to both tn and na, so either can be the active exhaust gauge.
     */
    private final Ranges egtRanges = new Ranges(Units.Unit.FARENHEIT, 1000,
            new Range(1600, -16711936),
            new Range(1650, -1052896),
            new Range(1800, -56273)
    );
    /**
     * Passed to both mbus and ebus.
     */
    private final Ranges voltRanges = new Ranges(Units.Unit.VOLTS, 0,
            new Range(23, -56273),
            new Range(24.5f, -1052896),
            new Range(29, -16711936),
            new Range(30, -1052896),
            new Range(100, -56273)
    );
    /**
     * Passed to both alt1 and alt2.
     */
    private final Ranges altAmpRanges = new Ranges(Units.Unit.AMPS, 0,
            new Range(2, -1052896),
            new Range(40, -16711936),
            new Range(60, -1052896),
            new Range(150, -56273)
    );
    private final Ranges battAmpRanges = new Ranges(Units.Unit.AMPS, 0,
            new Range(-5, -56273),
            new Range(0, -1052896),
            new Range(15, -16711936),
            new Range(30, -1052896),
            new Range(100, -56273)
    );
    private final Ranges remRanges = new Ranges(Units.Unit.IDENTITY, 0,
            new Range(45, -56273),
            new Range(60, -1052896),
            new Range(1000, -16711936)
    );
    /**
     * This and the five range sets below hold a single Range, unlike the banded sets above.
     */
    private Ranges fuelRanges = new Ranges(Units.Unit.USGAL, 0,
            new Range(2.1474836E9f, -1)
    );
    private Ranges timeRanges = new Ranges(Units.Unit.IDENTITY, 0,
            new Range(2.1474836E9f, -1)
    );
    private Ranges altRanges = new Ranges(Units.Unit.FOOT, 0,
            new Range(2.1474836E9f, -1)
    );
    private Ranges oatRanges = new Ranges(Units.Unit.CELSIUS, 0,
            new Range(2.1474836E9f, -1)
    );
    private Ranges speedRanges = new Ranges(Units.Unit.KNOT, 0,
            new Range(2.1474836E9f, -1)
    );
    private Ranges econRanges = new Ranges(Units.Unit.IDENTITY, 0,
            new Range(2.1474836E9f, -1)
    );
    /**
     * Set by doLayout(); updateValues() uses it to send exhaust readings to row 1 and the readings
     * named TIT to row 0 of tn, or exhaust readings to row 0 of na.
     */
    boolean hasTits;
    /**
     * Stays null until a valid reading carries a profile, and is reset to null on PROFILE_UPDATED
     * so the next reading runs doLayout() again.
     */
    private EmaxProfile lastProfile;
    private Disposable disposable;
    private Disposable eventDisposable;

    private final Value mbus = new Value("MBUS", 1, true, voltRanges);
    private final Value ebus = new Value("EBUS", 1, true, voltRanges);
    private final Value alt1 = new Value("ALT1", 0, true, altAmpRanges);
    private final Value alt2 = new Value("ALT2", 0, true, altAmpRanges);
    private final Value batt = new Value("BATT", 0, true, battAmpRanges);

    private final Value rem = new Value("REM", 1, fuelRanges);
    private final Value used = new Value("USED", 1, fuelRanges);
    /**
     * Uses remRanges, so its bands at 45 and 60 apply to the minutes estimate computed in
     * updateValues().
     */
    private final Value time = new Value("TIME", -100, remRanges);
    private final Value econ = new Value("ECON", 1, econRanges);

    private final Value gs = new Value("GS", 0, speedRanges);
    private final Value oat = new Value("OAT", 0, true, oatRanges);
    private final Value palt = new Value("PRESS", 0, altRanges);
    private final Value dalt = new Value("DENS", 0, altRanges);
    private final Value gpsAlt = new Value("GPS", 0, altRanges);
    private final Value flightTime = new Value("FLT", -100, timeRanges);
    private Animation animation;

    public Gauges(GraphicsFactory graphicsFactory) {
        super(graphicsFactory);

        // Column width for all three text box groups, converted from points to pixels.
        float dataWidth = graphicsFactory.pointsToPixels(DATA_WIDTH);

        messageView = new MessageView(graphicsFactory);

        tempContainer = new LinearContainer(Direction.VERTICAL, graphicsFactory);
        tempContainer.setShowDividers(true);
        gaugeSplit = new SplitContainer(.5f, Direction.VERTICAL, true, graphicsFactory);
        otherSplit = new LinearContainer(Direction.VERTICAL, graphicsFactory, true);
        gaugeContainer = new LinearContainer(Direction.VERTICAL, graphicsFactory);
        fuelContainer = new LinearContainer(Direction.HORIZONTAL, graphicsFactory);
        dataContainer = new LinearContainer(Direction.HORIZONTAL, graphicsFactory);

        // View tree: this holds gaugeSplit and messageView; gaugeSplit holds gaugeContainer and
        // otherSplit; otherSplit holds fuelContainer and tempContainer; fuelContainer holds
        // dataContainer and fuelGroup; dataContainer holds otherGroup and elecGroup.
        addViews(gaugeSplit, messageView);
        gaugeSplit.addViews(gaugeContainer, otherSplit);
        fuelContainer.setAlignment(Alignment.RIGHT);
        fuelContainer.setShowDividers(true);
        fuelContainer.setVertAlignment(VAlignment.TOP);
        otherSplit.addViews(fuelContainer, tempContainer);
        dataContainer.setAlignment(Alignment.RIGHT);
        dataContainer.setShowDividers(true);
        dataContainer.setVertAlignment(VAlignment.TOP);

        labelSize = graphicsFactory.pointsToPixels(LABEL_SIZE);
        valueStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal,
                TextStyle.Alignment.center, labelSize);
        labelStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal,
                TextStyle.Alignment.right, labelSize);
        utc = new TimeValue();
        deviceName = new Heading("");
        deviceName.setCurrentColor(-16711681);
        elecGroup = new TextBoxGroup(valueStyle, labelStyle, dataWidth, graphicsFactory,
                mbus, ebus, alt1, alt2, batt);
        fuelHeading = new Label("FUEL", "usGal");
        altheading = new Label("ALT", "ft");
        fuelGroup = new TextBoxGroup(valueStyle, labelStyle, dataWidth, graphicsFactory,
                utc, fuelHeading, used, rem, time, econ, gs);
        fuelContainer.addViews(dataContainer, fuelGroup);
        otherGroup = new TextBoxGroup(valueStyle, labelStyle, dataWidth, graphicsFactory,
                deviceName, oat, flightTime, altheading, palt, dalt, gpsAlt);
        dataContainer.addViews(otherGroup, elecGroup);

        // Only the text values are registered here; the dials and cht are added as they are built,
        // and the exhaust gauge is added in doLayout() because it depends on the profile.
        Collections.addAll(values, mbus, ebus, alt1, alt2, batt, rem, used, time, econ, gs, oat, flightTime, palt, dalt, gpsAlt);

        status = new StatusView(graphicsFactory);

        values.add(rpm = new Gauge("RPM", 0, 30, 6, -2, graphicsFactory, new Ranges(Units.Unit.IDENTITY, 0,
                new Range(5, -1),
                new Range(27.2f, -16711936),
                new Range(27.5f, -1052896),
                new Range(30, -56273))));
        values.add(mp = new Gauge("MP", 10, 40, 6, 1, graphicsFactory, new Ranges(Units.Unit.INHG, 10,
                new Range(15, -1),
                new Range(31, -16711936),
                new Range(33, -1052896),
                new Range(40, -56273))));
        values.add(fuelFlow = new Gauge("FF", 0, 40, 5, 1, graphicsFactory, new Ranges(Units.Unit.USGPH, 0,
                new Range(5, -1),
                new Range(39, -16711936),
                new Range(40, -56273))));
        values.add(power = new Gauge("PWR", 0, 100, 5, 0, graphicsFactory, new Ranges(Units.Unit.PERCENT, 0,
                new Range(100, -16711936),
                new Range(100, -56273))));
        values.add(oilTemp = new Gauge("OILT", 50, 250, 4, 0, graphicsFactory, new Ranges(Units.Unit.FARENHEIT, 50,
                new Range(100, -1),
                new Range(200, -16711936),
                new Range(240, -1052896),
                new Range(250, -56273)
        )));
        values.add(oilPressure = new Gauge("OILP", 0, 100, 5, 0, graphicsFactory, new Ranges(Units.Unit.PSI, 0,
                new Range(10, -56273),
                new Range(30, -1052896),
                new Range(60, -16711936),
                new Range(90, -1052896),
                new Range(100, -56273)
        )));
        // Row names are in the same order as the row indices updateValues() uses: 0 for TIT
        // readings, 1 for EGT readings.
        tn = new BarGauge(new String[]{"TIT", "EGT"}, new int[]{1, 6}, graphicsFactory, egtRanges);
        tn.setNoiseMargin(25f);
        tn.setScalePosition(1);
        tn.setNoiseSource(fuelFlow);
        na = new BarGauge(new String[]{"EGT"}, new int[]{6}, graphicsFactory, egtRanges);
        na.setNoiseMargin(25f);
        na.setNoiseSource(fuelFlow);
        values.add(cht = new BarGauge(new String[]{"CHT"}, new int[]{6}, graphicsFactory, chtRanges));
        cht.setNoiseMargin(5f);
        // Head temperatures take a constant zero noise source instead of the fuel flow gauge used
        // by tn and na.
        cht.setNoiseSource(() -> 0);

        gaugeContainer.addViews(status, rpm, mp, fuelFlow, power, oilTemp, oilPressure);
        setBackgroundColor(-16777216);

        // Started only through animation.restart() in setValid(), which each update and each
        // invalid event calls.
        animation = new Animation(0, .5f, (progress) -> {
            long time = System.currentTimeMillis();
            if (time > lastTime + 1000 / ANIMATION_RATE) {
                lastTime = time;
                for (ValueAnimatable v : values) {
                    v.animate(progress);
                }
                refresh();
            }
        });

    }

    @Override
    public void setParent(ViewController parent) {
        super.setParent(parent);
    }

    @Override
    public void doLayout() {
        // Removing the previous exhaust gauge first keeps values from holding both tn and na.
        if (egt != null) {
            values.remove(egt);
        }
        tempContainer.removeAllViews();
        // With no profile yet, tn is the default; na is chosen only when the profile type reports
        // zero from getnTits().
        if (lastProfile != null && lastProfile.getType().getnTits() == 0) {
            hasTits = false;
            egt = na;
        } else {
            hasTits = true;
            egt = tn;
        }
        tempContainer.addViews(egt, cht);
        values.add(egt);

        float ratio;

        // Landscape lays out the gauges in a row above the rest; portrait stacks them beside it.
        // The FILL alignment is set only in the portrait branch.
        if (bounds.getWidth() > bounds.getHeight()) {
            tempContainer.setDirection(Direction.HORIZONTAL);
            gaugeSplit.setDirection(Direction.VERTICAL);
            otherSplit.setDirection(Direction.HORIZONTAL);
            dataContainer.setDirection(Direction.VERTICAL);
            gaugeContainer.setDirection(Direction.HORIZONTAL);
            float gaugeSize = (float) Math.floor(bounds.getWidth());
            ratio = gaugeSize / bounds.getHeight();
        } else {
            tempContainer.setDirection(Direction.VERTICAL);
            gaugeSplit.setDirection(Direction.HORIZONTAL);
            otherSplit.setDirection(Direction.VERTICAL);
            gaugeContainer.setDirection(Direction.VERTICAL);
            dataContainer.setDirection(Direction.HORIZONTAL);
            dataContainer.setAlignment(Alignment.FILL);
            float gaugeSize = (float) Math.floor(bounds.getHeight());
            ratio = gaugeSize / bounds.getWidth();
        }
        // Example: bounds 1200 by 600 give 1200 / 600 = 2, and with seven views in gaugeContainer
        // (status plus six dials) the split ratio becomes 2 / 7, about 0.29.
        ratio = ratio / gaugeContainer.getSubviews().size();
        gaugeSplit.setRatio(ratio);
        gaugeSplit.setBounds(getBounds());

        cht.setScalePosition(0);

        // Insetting left and top by the surplus leaves a rectangle of messageView's preferred size
        // in the lower right corner.
        messageView.setBounds(bounds.inset(bounds.getWidth() - messageView.getPreferredWidth(), bounds.getHeight() - messageView.getPreferredHeight(), 0, 0));

        if (lastProfile != null) {
            fuelHeading.setUnitName(lastProfile.getFuelUnit().getLabel());
            altheading.setUnitName(lastProfile.getAltUnit().getLabel());
            // One decimal place when the fuel unit's ratio is above 1, none otherwise.
            int precision = lastProfile.getFuelUnit().getRatio() > 1 ? 1 : 0;
            used.setPrecision(precision);
            rem.setPrecision(precision);
            fuelFlow.setPrecision(precision);
            econ.getRanges().setCurrentUnit(new UnitRatio(lastProfile.getDistUnit(), lastProfile.getFuelUnit()));

            // Fuel flow follows the fuel unit; any other fuel unit leaves the flow unit as it was.
            switch (lastProfile.getFuelUnit()) {
            case USGAL:
                fuelFlow.getRanges().setCurrentUnit(Units.Unit.USGPH);
                break;
            case IMPGAL:
                fuelFlow.getRanges().setCurrentUnit(Units.Unit.IMPGPH);
                break;
            case LITER:
                fuelFlow.getRanges().setCurrentUnit(Units.Unit.LPH);
                break;
            default:
                break;
            }
            oat.getRanges().setCurrentUnit(lastProfile.getOatUnit());
            palt.getRanges().setCurrentUnit(lastProfile.getAltUnit());
            gpsAlt.getRanges().setCurrentUnit(lastProfile.getAltUnit());
            dalt.getRanges().setCurrentUnit(lastProfile.getAltUnit());
            used.getRanges().setCurrentUnit(lastProfile.getFuelUnit());
            rem.getRanges().setCurrentUnit(lastProfile.getFuelUnit());
            gs.getRanges().setCurrentUnit(lastProfile.getSpeedUnit());
            cht.getRanges().setCurrentUnit(lastProfile.getChtUnit());
            egt.getRanges().setCurrentUnit(lastProfile.getEgtUnit());
            oilPressure.getRanges().setCurrentUnit(lastProfile.getOilpUnit());
            oilTemp.getRanges().setCurrentUnit(lastProfile.getOiltUnit());
        }
    }

    public void updateValues(EmaxData data) {

        // The device name is updated even when the reading is invalid.
        deviceName.setLabel(data.getEmaxSource().getName());
        if (!data.isValid()) {
            setValid(false);
        } else {
            EmaxProfile profile = data.getProfile();
            if (profile != null) {
                status.setProfile(profile);
                // Remaining fuel is the sum of both tanks, e.g. 20 left plus 18 right shows 38.
                rem.setTargetValue(profile.getRemainingLeft() + profile.getRemainingRight());
                if (data.isInFlight()) {
                    float flow = data.getFuelFlow();
                    // The time estimate is updated only when flow is not 32768, flow exceeds 0.002
                    // and ground speed exceeds 25. Otherwise the previous estimate is kept. The
                    // estimate is in minutes: 30 remaining at a flow of 10 gives 30 / 10 * 60 = 180.
                    if (flow != EmaxData.INVALID_DATA && flow > 0.002 && data.getGroundSpeed() > 25f)
                        time.setTargetValue((profile.getRemainingLeft() + profile.getRemainingRight()) / data.getFuelFlow() * 60);
                } else {
                    // On the ground the time estimate is marked invalid rather than kept.
                    time.setValid(false);
                }
                // The first profile, or one of another type, reruns doLayout(), which swaps tn or
                // na and reapplies units before the values below are set.
                if (lastProfile == null || profile.getType() != lastProfile.getType()) {
                    lastProfile = profile;
                    doLayout();
                    invalidate();
                }
            }

            // Divided by 100 to fit the dial's 0 to 30 scale: 2700 rpm shows as 27.
            rpm.setTargetValue(data.getRpm() / 100.0f);
            mp.setTargetValue(data.getMp());
            oilPressure.setTargetValue(data.getOilPressure());
            oilTemp.setTargetValue(data.getOilTemp());
            fuelFlow.setTargetValue(data.getFuelFlow());
            power.setTargetValue(data.getPower());
            cht.setTargetValues(0, data.getChts());
            // Only when the profile has TIT readings is the air door tracked; the message is
            // posted or cancelled only when the state differs from the stored one.
            if (hasTits) {
                if (data.isAltAirDoorOpen() != airDoor) {
                    airDoor = data.isAltAirDoorOpen();
                    if (airDoor) {
                        postMessage(Message.ALT_AIR_DOOR);
                    } else {
                        cancelMessage(Message.ALT_AIR_DOOR);
                    }
                }
                egt.setTargetValues(1, data.getEgts());
                float[] tits = data.getTits();
                // An empty TIT array leaves row 0 with its earlier targets.
                if (tits.length != 0) {
                    egt.setTargetValues(0, data.getTits());
                }
            } else {
                egt.setTargetValues(0, data.getEgts());
            }
            // Volts are read from channels 0 and 1, amps from channels 0, 1 and 2.
            mbus.setTargetValue(data.getVolts(0));
            ebus.setTargetValue(data.getVolts(1));
            alt1.setTargetValue(data.getAmps(0));
            alt2.setTargetValue(data.getAmps(1));
            batt.setTargetValue(data.getAmps(2));

            used.setTargetValue(data.getFuelUsed());
            status.setFlightValid((data.getStatus() & EmaxData.INFLIGHT) != 0);
            econ.setTargetValue(data.getEconomy());
            oat.setTargetValue(data.getOat());
            gs.setTargetValue(data.getGroundSpeed());
            palt.setTargetValue(data.getPressureAltitude());
            dalt.setTargetValue(data.getDensityAltitude());
            gpsAlt.setTargetValue(data.getGpsAltitude());
            if (data.getFlightTime() != null) {
                // Divided by 60, so a current value of 5400 shows as 90.
                flightTime.setTargetValue(data.getFlightTime().getCurrent() / 60);
            } else {
                flightTime.setValid(false);
            }

            // Marks nothing valid itself; it updates the status view and restarts the animation so
            // the new targets are drawn.
            setValid(true);
        }
    }

    /**
     * Only a false argument touches the individual values; both cases update the status view from
     * the argument and the delegate's monitoring state, and restart the animation.
     */
    public void setValid(boolean valid) {
        if (!valid) {
            for (ValueAnimatable a : values) {
                a.setValid(false);
            }
        }
        status.setGaugesValid(valid);
        status.setBluetoothValid(BlueMAXAppDelegate.getDelegate().isMonitoring());
        animation.restart();
    }

    /**
     * Call stop() before calling this again, because the new subscriptions replace the stored ones
     * without disposing them.
     */
    public void start(Observable<List<EmaxData>> observable) {
        // The display starts invalid until the first non-empty buffer arrives.
        setValid(false);
        eventDisposable = BlueMAXAppDelegate.getDelegate().getMarshaller().getEventObservable().subscribe(blueMaxEvent -> {
            switch (blueMaxEvent.action) {
            case PROFILE_UPDATED:
                lastProfile = null;
                break;
            }
        });
        // Only the first element of each list is shown; an empty list logs the gap in seconds
        // since lastData and invalidates the display.
        disposable = observable.subscribe(emaxData -> {
                    if (emaxData.size() == 0) {
                        CJLog.logMsg("Got empty buffer %f seconds after last valid buffer", (System.currentTimeMillis() - lastData) / 1000f);
                        setValid(false);
                    } else {
                        lastData = System.currentTimeMillis();
                        updateValues(emaxData.get(0));
                    }
                },
                throwable -> {
                    // After an error or completion the display stays invalid; nothing subscribes
                    // again.
                    CJLog.logException(throwable);
                    setValid(false);
                },
                () -> {
                    CJLog.logMsg("onComplete called");
                    setValid(false);
                }
        );
    }


    /**
     * Each disposable is nulled after disposal, so calling this again does nothing.
     */
    public void stop() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        if (eventDisposable != null) {
            eventDisposable.dispose();
            eventDisposable = null;
        }
    }

    /**
     * Hit tests run in order, so a point inside both otherGroup and another area opens only the
     * unit dialog; every click is reported as handled.
     */
    @Override
    public boolean onClick(CPoint position) {
        if (otherGroup.getBounds().contains(position)) {
            if (lastProfile != null) {
                BlueMAXAppDelegate.getDelegate().showUnitDialog(lastProfile);
            }
        } else if (fuelGroup.getBounds().contains(position) || status.getBounds().contains(position)) {
            BlueMAXAppDelegate.getDelegate().switchTanks();
        } else if (messageView.isVisible() && messageView.getBounds().contains(position)) {
            messageView.onClick(position);
            getParent().invalidate();
        }
        return true;
    }

    @Override
    public boolean postMessage(Message message) {
        // Refreshes after posting so the message view is redrawn with the new message.
        boolean b = messageView.postMessage(message);
        refresh();
        return b;
    }

    @Override
    public void cancelMessage(Message... messages) {
        messageView.cancelMessage(messages);
        refresh();
    }
}
