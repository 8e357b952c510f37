/*
 * Connects to a BLE engine monitor, reads its configuration, name and firmware version, turns on
 * notifications, and decodes incoming characteristic packets into EmaxData records on a shared
 * RxJava stream. The first subscriber to getDataObservable runs start. start subscribes to
 * pressure, location and device notifications, then chains connect, service discovery, reads and
 * notification setup. stop turns notifications off, disconnects and completes the stream. addData
 * buffers each packet in receivedData by enum ordinal. A MISC packet (first service layout) or an
 * ENGINE packet (second layout) triggers decoding, and sendData then attaches location,
 * destination, pressure altitude and flight time. Serial and debug characteristics feed a separate
 * shared stream selected by serialFlags.
 */
package com.callazo.data;

import com.callazo.ble.BleDevice;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.BlueMaxEvent;
import com.callazo.ui.DataStore;
import com.callazo.utility.Units;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class EmaxDevice implements EmaxSource {
    public static final String SERVICE1 = "773C1000-D065-45BD-890B-D960E85E0247";
    public static final String SERVICE2 = "22580000-4ED6-4FA6-9F2F-C278E865228C";
    public static final String DFU_KEY = "strong";
    public static final int LOG_DEBUG = 4;
    /**
     * Value stored in serviceVersion when SERVICE2 is present, and the service tag of the
     * second-layout characteristics (GPS, ENGINE, FLIGHT, CALIBRATION).
     */
    public static final int SERVICE_2 = 8;

    public static final int LOG_INTERVAL = 1000;
    public static final int SCALE_FACTOR = 4;

    /**
     * 4 | 3 = 7, covering the LOG_SERIAL0 (1), LOG_SERIAL1 (2) and LOG_DEBUG (4) bits.
     * Characteristics tagged 0 or 8 give 0 when masked (8 & 7 = 0), so enableSerial skips them.
     */
    public static final int LOG_MASK = LOG_DEBUG | 3;
    public static final int LOG_SERIAL0 = 1;
    public static final int LOG_SERIAL1 = 2;

    /**
     * OTHER packets of exactly this length are decoded; the run number is their last word at
     * offset 16.
     */
    public static final int OTHER_DLEN = 18;
    /**
     * A MISC packet of exactly 16 bytes carries the configuration word at CONFIG_OFFS 14; shorter
     * ones make generate infer channel counts.
     */
    public static final int MISC_DLEN = 16;
    public static final int SERIAL_DLEN = 20;
    public static final int CONFIG_DLEN = 5;
    public static final int BOOT_DLEN = 4;
    public static final int ALT_CONFIG_DLEN = 4;
    /**
     * Compared with Location.getAge() both when accepting a new location in start and when
     * attaching one in sendData.
     */
    private static final int LOCATION_TIMEOUT = 2000;

    public static final long TIMEOUT = 5000;


    public static final String VERSION_UUID = "00002A26-0000-1000-8000-00805f9b34fb";

    public static final String DFU_REBOOT = "773C1007-D065-45BD-890B-D960E85E0247";

    /**
     * Each constant carries its UUID and three flags. logDefault means notify at startup when the
     * service tag matches serviceVersion, and isValid requires the packet. serialData routes
     * packets to the serial stream. service holds 0 or SERVICE_2 for the layout, or a LOG_ bit for
     * serial characteristics.
     */
    public enum EmaxChar {
        MISC("773c1001-d065-45bd-890b-d960e85e0247", true, false, 0),
        EGT("773c1002-d065-45bd-890b-d960e85e0247", true, false, 0),
        CHT("773c1003-d065-45bd-890b-d960e85e0247", true, false, 0),
        ELEC("773c1004-d065-45bd-890b-d960e85e0247", true, false, 0),
        OTHER("773c1005-d065-45bd-890b-d960e85e0247", true, false, 0),
        TIT("773c1009-d065-45bd-890b-d960e85e0247", true, false, 0),
        GPS("22580001-4ED6-4FA6-9F2F-C278E865228C", true, false, 8),
        ENGINE("22580002-4ED6-4FA6-9F2F-C278E865228C", true, false, 8),
        FLIGHT("22580003-4ED6-4FA6-9F2F-C278E865228C", true, false, 8),
        NAME("773c100D-d065-45bd-890b-d960e85e0247", false, false, 0),
        CONFIG("773c1008-d065-45bd-890b-d960e85e0247", false, false, 0),
        CALIBRATION("22580004-4ED6-4FA6-9F2F-C278E865228C", false, false, 8),

        SERIAL("773c1006-d065-45bd-890b-d960e85e0247", false, true, LOG_SERIAL0),
        DEBUG("773c100B-d065-45bd-890b-d960e85e0247", false, true, LOG_DEBUG),
        SERIAL2("773c100C-d065-45bd-890b-d960e85e0247", false, true, LOG_SERIAL1);


        public String uuidString;
        boolean logDefault;
        int service;
        boolean serialData;

        EmaxChar(String uuidString, boolean logDefault, boolean serialData, int service) {
            this.uuidString = uuidString;
            this.logDefault = logDefault;
            this.serialData = serialData;
            this.service = service;
        }
    }

    private final BleDevice device;
    private final DataStore datastore;
    private BlueMAXAppDelegate appDelegate;

    private float pressureAltitude = EmaxData.INVALID_DATA;
    private FlightTime flightTime;

    private Disposable pressureDisposable, notificationDisposable, locationDisposable;

    /**
     * One slot per EmaxChar ordinal holding the latest packet for that characteristic; slots are
     * overwritten on arrival and cleared by resetData after each decoded record.
     */
    private byte[][] receivedData = new byte[EmaxChar.values().length][];
    private ConfigData config;
    private String deviceVersion;

    private Location lastLocation;
    private FlightPoint destination;

    /**
     * Remembers whether the previous record was valid, so ENGINE_DATA_LOST is posted or cancelled
     * only on a change; set true once startup succeeds.
     */
    private boolean dataValid;
    /**
     * Bitmask of LOG_SERIAL0, LOG_SERIAL1 and LOG_DEBUG choosing which serial characteristics
     * enableSerial turns on.
     */
    private int serialFlags;
    private Observable<EmaxData> dataObservable;
    private Observable<CharacteristicData> serialObservable;
    /**
     * 0 or SERVICE_2, chosen after service discovery; only logDefault characteristics whose
     * service equals it get notifications at startup.
     */
    private int serviceVersion = 0;
    private ObservableEmitter<EmaxData> dataEmitter;
    private ObservableEmitter<CharacteristicData> serialEmitter;
    private EmaxProfile profile;
    /**
     * Built lazily on first lookup, keyed by upper-case UUID.
     */
    private HashMap<String, EmaxChar> charMap;

    public EmaxDevice(BleDevice device, BlueMAXAppDelegate appDelegate) {
        this.device = device;
        datastore = appDelegate.getDefaultDataStore();
        this.appDelegate = appDelegate;
        updateProfile();
    }

    /**
     * Enables serial output from the EMAX device and returns it as a
     * shareable Observable.
     *
     * @return CharacteristicData stream
     */
    @Override
    public Observable<CharacteristicData> getSerialObservable() {
        // Created once. Because of share(), startSerial runs when the first subscriber arrives,
        // and again if a subscriber comes after all earlier ones have left. Disposal triggers
        // nothing here, so notifications are changed only through setSerialFlags or stop.
        if (serialObservable == null) {
            serialObservable = Observable
                    .create(this::startSerial)
                    .subscribeOn(Schedulers.io())
                    .share();
        }
        return serialObservable;
    }

    /**
     * Return a stream of EMAX Data.  This will start the notification process,
     * if needed.
     *
     * @return An EmaxData stream
     */
    @Override
    public Observable<EmaxData> getDataObservable(){
        // Through share(), start runs on the io scheduler for the first subscriber. stop runs via
        // doOnDispose when the last one leaves, and later subscribers reuse the same connection.
        if (dataObservable == null) {
            dataObservable = Observable
                    .create(this::start)
                    .doOnDispose(this::stop)
                    .subscribeOn(Schedulers.io())
                .share();
        }
        return dataObservable;
    }

    /**
     * Returns device name
     * @return device name
     */
    @Override
    public String getName(){
        return device.getName();
    }

    /**
     * Lookup ignores case because the enum mixes upper- and lower-case hex digits (for example
     * "773c100D"). Returns null for any UUID not in EmaxChar.
     */
    public EmaxChar getEmaxChar(String uuid) {
        if (charMap == null){
            charMap = new HashMap<>();
            for (EmaxChar ch : EmaxChar.values()){
                charMap.put(ch.uuidString.toUpperCase(), ch);
            }
        }

        return charMap.get(uuid.toUpperCase());
    }

    private void startSerial(ObservableEmitter<CharacteristicData> emitter) {
        // Kept so addData can forward serialData packets while this emitter is live.
        serialEmitter = emitter;
        enableSerial();
    }

    @Override
    public int getSerialFlags() { return serialFlags; }

    /**
     * Builds one chain that turns each serial characteristic on or off in enum order, depending on
     * whether its bit is in serialFlags. Example: flags 5 (1 | 4) turns SERIAL and DEBUG on and
     * SERIAL2 off. Does nothing while disconnected.
     */
    private void enableSerial()  {
        if (device.isConnected()) {
            Completable completable = Completable.complete();
            for (EmaxChar emaxChar : EmaxChar.values()) {
                if ((emaxChar.service & LOG_MASK) == 0)
                    continue;

                if ((serialFlags & emaxChar.service) != 0) {
                    completable = completable.andThen(device.setNotification(emaxChar.uuidString, true));
                } else {
                    completable = completable.andThen(device.setNotification(emaxChar.uuidString, false));
                }
            }
            completable.subscribeOn(appDelegate.getMainScheduler())
                    .subscribe(() -> CJLog.logMsg("Serial notifications set to %d", serialFlags), CJLog::logException);
        }
    }

    public void start(ObservableEmitter<EmaxData> emitter) {
        dataEmitter = emitter;
        CJLog.logMsg("Start called");
        // The latest barometric value is cached here and copied into each record by sendData.
        pressureDisposable = appDelegate.observePressure().subscribe(pressure -> pressureAltitude = pressure);
        locationDisposable = appDelegate.observeLocation()
                .subscribe(location -> {
                    // A new fix replaces the stored one only if none is stored, the stored one is
                    // older than LOCATION_TIMEOUT, or both come from the same creator. A recent
                    // fix from the device's own "GPS" creator is therefore not displaced by
                    // another source until it ages.
                    if (lastLocation == null
                            || lastLocation.getAge() > LOCATION_TIMEOUT
                            || lastLocation.getCreator().equals(location.getCreator()))
                        lastLocation = location;
                }, CJLog::logException);

        // Subscribed before the connect chain runs, so packets arriving once notifications are
        // enabled reach addData. doFinally runs stop whenever this stream ends or fails.
        notificationDisposable = device.getNotifications()
                .doFinally(this::stop)
                .observeOn(appDelegate.getMainScheduler())
                .subscribe(this::addData, (e) -> {
                    appDelegate.postEvent(BlueMaxEvent.Action.CONNECTION_FAILED);
                    CJLog.logException(e);
                });


        // Order: connect, discover services, pick the layout, read CONFIG, NAME and firmware
        // version, set the MTU, then enable notifications. Any error skips the rest and reaches
        // the failure handler below.
        Completable c = device.getConnector()
                .andThen(device.discoverServices())
                .flatMap(bleGattServices -> {
                    // If both services are present, SERVICE2 wins; if neither is, the chain fails
                    // with IOException.
                    if (device.getService(SERVICE2) != null)
                        serviceVersion = SERVICE_2;
                    else if (device.getService(SERVICE1) != null)
                        serviceVersion = 0;
                    else
                        return Single.error(new IOException("Not a BlueMAX device"));
                    CJLog.logMsg("service version %d", serviceVersion);
                    return device.getReader(EmaxChar.CONFIG.uuidString);
                })
                .flatMap(configData -> {
                    config = new ConfigData(configData.data);
                    CJLog.logMsg("Config read: %s", config.getType().toString());
                    return device.getReader(EmaxChar.NAME.uuidString);
                })
                .flatMap(devName -> {
                    String name = devName.toString();
                    CJLog.logMsg("Name read: %s", name);
                    device.setName(name);
                    // read firmware version
                    return device.getReader(VERSION_UUID);
                })
                .flatMapCompletable(versionData -> {
                    deviceVersion = versionData.toString();
                    CJLog.logMsg("Version read: %s", deviceVersion);
                    // The 68-byte engine packet exceeds the 20-byte payload of the default BLE
                    // MTU, so the larger MTU is set before any notification is enabled. Example:
                    // with SERVICE2, only GPS, ENGINE and FLIGHT are then turned on.
                    Completable comp = device.setMtu(96);
                    for (EmaxChar ch : EmaxChar.values())
                        if (ch.logDefault && serviceVersion == ch.service && device.getCharacteristic(ch.uuidString) != null)
                            comp = comp.andThen(device.setNotification(ch.uuidString, true));
                    return comp;
                });
        // Success posts MONITORING_STARTED and attaches an EmaxLogger to the shared data stream.
        // Failure toasts, posts CONNECTION_FAILED and calls stop to release subscriptions and
        // complete the emitter.
        c.observeOn(appDelegate.getMainScheduler()).subscribe(() -> {
            appDelegate.postEvent(BlueMaxEvent.Action.MONITORING_STARTED);
            dataValid = true;
            new EmaxLogger(appDelegate, dataObservable);
        }, (Throwable t) -> {
            appDelegate.toast("Connection to %s failed", device.getName());
            appDelegate.postEvent(BlueMaxEvent.Action.CONNECTION_FAILED);
            CJLog.logException(t);
            stop();
        });
    }

    @Override
    public void stop(){
        CJLog.logMsg("stop() called");
        serialFlags = 0;
        Completable c = Completable.complete();
        if (device.isConnected()) {
            for (EmaxChar ch : EmaxChar.values()) {
                if ((ch.logDefault || ch.serialData) && device.getCharacteristic(ch.uuidString) != null) {
                    // onErrorComplete wraps everything chained so far, so a failed notification
                    // write does not skip the remaining writes or the disconnect.
                    c = c.andThen(device.setNotification(ch.uuidString, false))
                        .onErrorComplete();
                }
            }
            c = c.andThen(device.getDisconnector());
            c.subscribe(() -> CJLog.logMsg("Device disconnected"), CJLog::logException);

        }
        else
            appDelegate.postEvent(BlueMaxEvent.Action.CONNECTION_FAILED);
        // Null when stop() comes before start() has run, as with Cancel while connecting.
        if (pressureDisposable != null)
            pressureDisposable.dispose();
        if (locationDisposable != null)
            locationDisposable.dispose();
        // Completing the emitter ends the shared data stream for every subscriber.
        if ((dataEmitter != null) && !dataEmitter.isDisposed())
            dataEmitter.onComplete();
    }


    /**
     * Drops packets with no characteristic or an unknown UUID. Serial packets go only to a live
     * serial emitter; otherwise they are buffered like any other packet.
     */
    public void addData(CharacteristicData chData) {
        if (chData.characteristic == null) {
            CJLog.logMsg("got null characteristic");
            return;
        }

        EmaxChar emaxChar = getEmaxChar(chData.characteristic.getUuid());

        if (emaxChar == null) {
            CJLog.logMsg("Received data for unknown characteristic %s",
                    chData.characteristic.getUuid());
            return;
        }

        if (emaxChar.serialData && serialEmitter != null && !serialEmitter.isDisposed()) {
            serialEmitter.onNext(chData);
            return;
        }

        // In the first layout, CHT, EGT, TIT, ELEC and OTHER are only buffered, so they must
        // arrive before the MISC packet that triggers generate to appear in that record.
        receivedData[emaxChar.ordinal()] = chData.data;

        switch (emaxChar) {
            case MISC:
                generate();
                break;

            case ENGINE:
                generateService2();
                break;

            case GPS:
                getLocation();
                break;

            case FLIGHT:
                getFlightTimes();
                break;
        }
    }

    private void getFlightTimes() {
        if (receivedData[EmaxChar.FLIGHT.ordinal()] != null)
            flightTime = new FlightTime(receivedData[EmaxChar.FLIGHT.ordinal()]);
    }

    /**
     * Needs at least GpsData.Length (32) bytes.
     */
    private void getLocation() {

        if (receivedData[EmaxChar.GPS.ordinal()] == null
                || receivedData[EmaxChar.GPS.ordinal()].length < GpsData.Length.offset) {
            return;
        }

        // Cleared first, so every early return below leaves no destination for the next record.
        destination = null;

        byte[] data = receivedData[EmaxChar.GPS.ordinal()];

        // A valid raw value is offset by 5000 and read as feet; for example, raw 7500 becomes 2500
        // feet before conversion.
        float altitude = getWord(data, GpsData.Altitude.offset);


        if (altitude != EmaxData.INVALID_DATA)
            altitude = Units.Unit.FOOT.convertFrom(altitude - 5000);

        float groundSpeed = Units.Unit.KNOT.convertFrom(getWord(data,GpsData.Groundspeed.offset));

        // 24-bit signed fields scaled by 1/6000; for example, raw 240000 gives 40.0.
        float latitude = (float) getTriWord(data, GpsData.Latitude.offset) / 6000;
        float longitude = (float) getTriWord(data, GpsData.Longitude.offset) / 6000;

        // Out-of-range coordinates leave lastLocation unchanged and the destination null.
        if ((latitude > 90) || (latitude < -90)
                || (longitude > 180) || (longitude < -180))
            return;

        // Five bytes at offset 20, decoded with the platform default charset.
        byte[] wpt = Arrays.copyOfRange(data, GpsData.Destination.offset, GpsData.Destination.offset + 5);
        String wptName = new String(wpt);

        // A name equal to "AVIDN" ends processing before any location or destination is set.
        if ("AVIDN".equals(wptName)) {
            return;
        }

        float track = getWord(data,GpsData.Track.offset) / 10.0f;

        lastLocation =  new Location("GPS", latitude, longitude, altitude, groundSpeed);
        // Stored in tenths; raw 125 gives 12.5 before the NM conversion.
        float destDist = getWord(data, GpsData.DestDist.offset) / 10.0f;
        destDist = Units.Unit.NM.convertFrom(destDist);

        destination = new FlightPoint(wptName, destDist, 0.0f, 0.0f);
    }




    @Override
    public void setProfile(EmaxProfile profile){
        CJLog.logMsg("Profile for %s set to %s",
                getName(), profile.toString());
        // Saved to the datastore at once; updateProfile restores it by device address.
        this.profile = profile;
        profile.save(datastore);
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public ConfigData getConfigData() {
        return config;
    }

    @Override
    public String getVersion() {
        return deviceVersion;
    }


    @Override
    public void setSerialFlags(int flags) {
        serialFlags = flags;
        // Zero ends the serial stream. A nonzero value starts a SerialLogger when no live serial
        // subscriber exists; otherwise, as for zero, the new flags go to the device at once.
        if (flags == 0){
            if ((serialEmitter != null) && !serialEmitter.isDisposed())
                serialEmitter.onComplete();
            enableSerial();
        } else if ((serialEmitter == null) || serialEmitter.isDisposed()) {
            new SerialLogger(appDelegate, getSerialObservable());
        } else
            enableSerial();
    }

    //--------------------------


    boolean isValid() {
        // True only when every logDefault characteristic of both layouts has a buffered packet.
        for (int i = 0; i != receivedData.length; i++)
            if (EmaxChar.values()[i].logDefault && receivedData[i] == null)
                return false;   // we need all data but serial/debug
        return true;
    }

    /**
     * Clears every slot, including GPS and FLIGHT.
     */
    void resetData() {
        for (int i = 0; i != receivedData.length; i += 1)
            receivedData[i] = null;
    }


    // data manipulation

    public static int getQuadWord(byte[] bytes, int offs) {
        // Little-endian 32-bit read; bytes 01 02 03 04 give 0x04030201. offs must leave four bytes
        // in the array.
        return (bytes[offs++] & 0xFF) + ((bytes[offs++] & 0xFF) << 8)
                + ((bytes[offs++] & 0xFF) << 16) + ((bytes[offs++] & 0xFF) << 24);
    }

    /**
     * Little-endian 32-bit write, the inverse of getQuadWord.
     */
    public static void putQuadWord(byte[] bytes, int val, int offs) {
        bytes[offs++] = (byte) (val & 0xFF);
        bytes[offs++] = (byte) ((val >> 8) & 0xFF);
        bytes[offs++] = (byte) ((val >> 16) & 0xFF);
        bytes[offs++] = (byte) ((val >> 24) & 0xFF);
    }

    /**
     * Little-endian 24-bit read with sign extension above 0x800000; bytes FF FF FF give -1.
     * 0x800000 itself is not extended and stays 8388608.
     */
    public static int getTriWord(byte[] bytes, int offset) {
        int r = (bytes[offset++] & 0xFF) + ((bytes[offset++] & 0xFF) << 8)
                + ((bytes[offset] & 0xFF) << 16);
        return (r > 0x800000) ? r | 0xFF800000 : r;
    }

    /**
     * Little-endian 16-bit read with sign extension; bytes 18 FC give 0xFC18, which becomes -1000.
     * 0x8000 is not extended and stays 32768, so the invalid marker survives.
     */
    public static int getWord(byte[] bytes, int offset) {
        int r = (bytes[offset++] & 0xFF) + ((bytes[offset] & 0xFF) << 8);
        return (r > 0x8000) ? r | 0xFFFF8000 : r;
    }

    // 32768 marks an invalid reading and is passed through unscaled
    private int getScaledWord(byte[] data, int offset) {
        int r = getWord(data, offset);
        // Integer division truncates toward zero: raw 1000 gives 250, raw -5 gives -1.
        return (r == EmaxData.INVALID_DATA) ? r : r / SCALE_FACTOR;
    }

    private float getScaledFloat(byte[] data, int offset) {
        int r = getWord(data, offset);
        // Keeps the fraction: raw 1001 gives 250.25.
        return (r == EmaxData.INVALID_DATA) ? r : (float) r / SCALE_FACTOR;
    }

    private static boolean hasWord(byte[] data, int offset) {
        // True when two bytes starting at offset lie inside data.
        return offset >= 0 && offset + 2 <= data.length;
    }

    //----------------------------------------------------------------------------------------------

    private void generateService2() {
        // Second-layout decoder. All fields come from one ENGINE packet, read at the EngineData
        // offsets.
        byte[] edata = receivedData[EmaxChar.ENGINE.ordinal()];

        // Shorter packets are dropped and stay buffered until the next ENGINE packet overwrites
        // them.
        if (edata.length< EngineData.Length.offset){
            CJLog.logMsg("Bad length for Engine data expecting >= %d, got %d",
                    EngineData.Length.offset, edata.length);
            return;
        }

        int c = getWord(edata, EngineData.Configuration.offset);

        // The configuration word packs four 4-bit counts, low to high: cylinders, TIT, ammeters,
        // voltmeters. Example: 0x2316 gives 6 cylinders, 1 TIT, 3 ammeters and 2 voltmeters.
        int ncyl  = c & 0x0F;
        int ntit  = (c >> 4) & 0x0F;
        int nAmps = (c >> 8) & 0x0F;
        int nvolts = (c >> 12) & 0x0F;

        int runNumber = getWord(edata, EngineData.Run_number.offset);

        EmaxData emaxData = new EmaxData(this, getProfile(),
                ntit, nvolts, nAmps, ncyl, runNumber);

        emaxData.setSwid(getScaledWord(edata, EngineData.SWID.offset));
        emaxData.setDin(getWord(edata, EngineData.DIN.offset));
        emaxData.setDout(getWord(edata, EngineData.DOUT.offset));
        emaxData.setSequence(getWord(edata, EngineData.Sequence.offset));
        emaxData.setStatus(edata[EngineData.Status.offset] & 0xFF);
        emaxData.setDataRate(edata[EngineData.Data_rate.offset] & 0xFF);

        emaxData.setOilPressure(EmaxData.fromUnit(Units.Unit.PSI,
                getScaledFloat(edata, EngineData.Oil_pressure.offset)));
        emaxData.setOilTemp(EmaxData.fromFarenheit(getScaledFloat(edata, EngineData.Oil_temp.offset)));
        emaxData.setRpm(getScaledFloat(edata, EngineData.RPM.offset));
        emaxData.setOat(getScaledFloat(edata, EngineData.OAT.offset));
        // Scaled by 1/4, then tenths; raw 1200 gives 300, then 30.0 inHg before conversion. Fuel
        // flow and fuel used below follow the same steps.
        emaxData.setMp(EmaxData.fromUnit(Units.Unit.INHG,
                getScaledFloat(edata, EngineData.Manifold_pressure.offset) / 10.0f));
        emaxData.setFuelFlow(EmaxData.fromUnit(Units.Unit.USGPH,
                getScaledFloat(edata, EngineData.Fuel_flow.offset) / 10.0f));

        float used = EmaxData.fromUnit(Units.Unit.USGAL,
                getScaledFloat(edata, EngineData.Fuel_used.offset) / 10.0f);

        emaxData.setFuelUsed(used);

        // The profile's fuel used tracks each record when a profile is loaded.
        if (profile != null)
            profile.setUsed(used);

        int i;

        // hasWord stops a loop at the packet end. With an exactly 68-byte packet, only one TIT
        // word fits at offset 66, so at most one TIT value is read.
        for (i = 0; i != ncyl && hasWord(edata, i * 2 + EngineData.CHT_data.offset); i += 1)
            emaxData.setCht(i, EmaxData.fromFarenheit(getScaledFloat(edata, i * 2 + EngineData.CHT_data.offset)));

        for (i = 0; i != ncyl && hasWord(edata, i * 2 + EngineData.EGT_data.offset); i += 1)
            emaxData.setEgt(i, EmaxData.fromFarenheit(getScaledFloat(edata, i * 2 + EngineData.EGT_data.offset)));

        for (i = 0; i != ntit && hasWord(edata, i * 2 + EngineData.TIT_data.offset); i += 1)
            emaxData.setTit(i, EmaxData.fromFarenheit(getScaledFloat(edata, i * 2 + EngineData.TIT_data.offset)));

        for (i = 0; i != nvolts && hasWord(edata, i * 2 + EngineData.Voltmeter_data.offset); i += 1)
            emaxData.setVolts(i, getScaledFloat(edata, i * 2 + EngineData.Voltmeter_data.offset) / 10.0f);

        for (i = 0; i != nAmps && hasWord(edata, i * 2 + EngineData.Ammeter_data.offset); i += 1)
            emaxData.setAmps(i, getScaledFloat(edata, i * 2 + EngineData.Ammeter_data.offset));

        // Clearing after decoding means each record uses only packets received since the previous
        // record.
        resetData();

        sendData(emaxData);
    }

    private void sendData(EmaxData emaxData) {

        // A location older than LOCATION_TIMEOUT is left off the record.
        if ((lastLocation != null) && (lastLocation.getAge() < LOCATION_TIMEOUT ))
            emaxData.setLocation(lastLocation);

        if (destination != null)
            emaxData.setDestination(destination);

        if (pressureAltitude != EmaxData.INVALID_DATA)
            emaxData.setPressureAltitude(pressureAltitude);

        // The latest flight time is also copied into the profile when one is loaded.
        if (flightTime != null) {
            emaxData.setFlightTime(flightTime);
            if (profile != null)
                profile.setFlightTime(flightTime);
        }

        // ENGINE_DATA_LOST is posted on a valid-to-invalid change and cancelled on the reverse, so
        // steady states post nothing.
        if (!emaxData.isValid()) {
            if (dataValid) appDelegate.postMessage(Message.ENGINE_DATA_LOST);
            dataValid = false;
        } else if (!dataValid) {
            appDelegate.cancelMessage(Message.ENGINE_DATA_LOST);
            dataValid = true;
        }

        if ((dataEmitter != null) && !dataEmitter.isDisposed())
            dataEmitter.onNext(emaxData);
    }



    //----------------------------------------------------------------------------------------------

    private void generate() {
        // First-layout decoder. MISC supplies sequence, status and configuration, and the other
        // buffered characteristics supply their channels.
        int ncyl, ntit, nAmps, nvolts;

        if (receivedData[EmaxChar.MISC.ordinal()].length == MISC_DLEN) {
            int c = getWord(receivedData[EmaxChar.MISC.ordinal()], CONFIG_OFFS);
            ncyl = c & 0x0F;
            ntit = (c >> 4) & 0x0F;
            nAmps = (c >> 8) & 0x0F;
            nvolts = (c >> 12) & 0x0F;
        } else {
            // Without a configuration word, counts come from packet lengths: one 2-byte leading
            // word plus one word per channel. A 14-byte CHT packet means 6 cylinders; a packet not
            // yet received means none.
            ncyl = receivedData[EmaxChar.CHT.ordinal()] == null ? 0 : receivedData[EmaxChar.CHT.ordinal()].length / 2 - 1;
            ntit = receivedData[EmaxChar.TIT.ordinal()] == null ? 0 : receivedData[EmaxChar.TIT.ordinal()].length / 2 - 1;
            // These counts are fixed when the configuration word is absent; they shape the
            // expected ELEC length below.
            nvolts = 2;
            nAmps = 3;
        }

        int runNumber = -1;

        if ((receivedData[EmaxChar.OTHER.ordinal()] != null)
                && (receivedData[EmaxChar.OTHER.ordinal()].length == OTHER_DLEN)) {
            // The run number is the last word of an 18-byte OTHER packet; otherwise it stays -1.
            runNumber = getWord(receivedData[EmaxChar.OTHER.ordinal()], OTHER_DLEN - 2);
        }

        EmaxData emaxData = new EmaxData(this, getProfile(),
                ntit, nvolts, nAmps, ncyl, runNumber);

        emaxData.setSwid(getScaledWord(receivedData[EmaxChar.MISC.ordinal()], 4));

        emaxData.setDin(getScaledWord(receivedData[EmaxChar.MISC.ordinal()], 6));
        emaxData.setDout(getScaledWord(receivedData[EmaxChar.MISC.ordinal()], 8));

        // MISC layout: sequence at 0, SWID at 4, DIN at 6, DOUT at 8, data rate at byte 10 and
        // status at byte 11.
        emaxData.setSequence(getWord(receivedData[EmaxChar.MISC.ordinal()], 0));

        emaxData.setStatus(receivedData[EmaxChar.MISC.ordinal()][STATUS_OFFS] & 0xFF);
        emaxData.setDataRate(receivedData[EmaxChar.MISC.ordinal()][DATARATE_OFFS] & 0xFF);

        //-----oil-----------------------
        if ((receivedData[EmaxChar.OTHER.ordinal()] != null)
                && (receivedData[EmaxChar.OTHER.ordinal()].length == OTHER_DLEN)) {
            // OTHER layout: oil temperature at 2, oil pressure at 4, RPM at 6, OAT at 8, manifold
            // pressure at 10, fuel flow at 12 and fuel used at 14.
            emaxData.setOilPressure(EmaxData.fromUnit(Units.Unit.PSI,
                    getScaledFloat(receivedData[EmaxChar.OTHER.ordinal()], 4)));
            emaxData.setOilTemp(EmaxData.fromFarenheit(getScaledFloat(receivedData[EmaxChar.OTHER.ordinal()], 2)));
            emaxData.setRpm(getScaledFloat(receivedData[EmaxChar.OTHER.ordinal()], 6));
            emaxData.setOat(getScaledFloat(receivedData[EmaxChar.OTHER.ordinal()], 8));
            emaxData.setMp(EmaxData.fromUnit(Units.Unit.INHG,
                    getScaledFloat(receivedData[EmaxChar.OTHER.ordinal()], 10) / 10.0f));
            emaxData.setFuelFlow(EmaxData.fromUnit(Units.Unit.USGPH,
                    getScaledFloat(receivedData[EmaxChar.OTHER.ordinal()], 12) / 10.0f));

            float used = EmaxData.fromUnit(Units.Unit.USGAL,
                    getScaledFloat(receivedData[EmaxChar.OTHER.ordinal()], 14) / 10.0f);

            emaxData.setFuelUsed(used);

            if (profile != null)
                profile.setUsed(used);
        }
        //-----cht-----------------------
        if ((receivedData[EmaxChar.CHT.ordinal()] != null)
                && (receivedData[EmaxChar.CHT.ordinal()].length == ncyl * 2 + 2)) {
            // A packet is used only when its length is exactly one leading word plus ncyl words;
            // channel i sits at i*2+2. For example, 6 cylinders need 14 bytes.
            for (int i = 0; i != ncyl; i += 1)
                emaxData.setCht(i, EmaxData.fromFarenheit(getScaledFloat(receivedData[EmaxChar.CHT.ordinal()], i * 2 + 2)));
        }
        //-----egt-----------------------
        if ((receivedData[EmaxChar.EGT.ordinal()] != null)
                && (receivedData[EmaxChar.EGT.ordinal()].length == ncyl * 2 + 2)) {
            for (int i = 0; i != ncyl; i += 1)
                emaxData.setEgt(i, EmaxData.fromFarenheit(getScaledFloat(receivedData[EmaxChar.EGT.ordinal()], i * 2 + 2)));
        }
        //-----tit-----------------------
        if ((receivedData[EmaxChar.TIT.ordinal()] != null)
                && (receivedData[EmaxChar.TIT.ordinal()].length == ntit * 2 + 2)) {
            for (int i = 0; i != ntit; i += 1)
                emaxData.setTit(i, EmaxData.fromFarenheit(getScaledFloat(receivedData[EmaxChar.TIT.ordinal()], i * 2 + 2)));
        }
        //-----elec-----------------------
        if ((receivedData[EmaxChar.ELEC.ordinal()] != null)
                && (receivedData[EmaxChar.ELEC.ordinal()].length == nvolts * 2 + nAmps * 2 + 2)) {
            // ELEC puts ammeters before voltmeters. With 3 amps and 2 volts the packet is 12
            // bytes: amps at 2, 4 and 6, volts at 8 and 10.
            for (int i = 0; i != nvolts; i += 1)
                emaxData.setVolts(i, getScaledFloat(receivedData[EmaxChar.ELEC.ordinal()], nAmps * 2 + i * 2 + 2) / 10.0f);
            for (int i = 0; i != nAmps; i += 1)
                emaxData.setAmps(i, getScaledFloat(receivedData[EmaxChar.ELEC.ordinal()], i * 2 + 2));

        }

        resetData();

        if (!isValid()) {
            StringBuilder b = new StringBuilder();
            b.append(String.format(Locale.US, "Got data - status = %X, but missing: ", emaxData.getStatus()));

            if (receivedData[EmaxChar.MISC.ordinal()] == null)
                b.append("MISC, ");
            if (receivedData[EmaxChar.CHT.ordinal()] == null)
                b.append("CHT, ");
            if (receivedData[EmaxChar.EGT.ordinal()] == null)
                b.append("EGT, ");
            if (receivedData[EmaxChar.TIT.ordinal()] == null)
                b.append("TIT, ");
            if (receivedData[EmaxChar.ELEC.ordinal()] == null)
                b.append("ELEC, ");
            if (receivedData[EmaxChar.OTHER.ordinal()] == null)
                b.append("OTHER, ");
        }
        sendData(emaxData);
    }

    public ConfigData getConfig() {
        return config;
    }

    @Override
    public EmaxProfile getProfile() {
        return profile;
    }

    public void updateProfile() {
            // Loads the profile stored under this device's address; the constructor calls it, so
            // getProfile reflects the datastore from the start.
            profile = EmaxProfile.restore(device.getAddress(), datastore);
    }

    //----------------------------------------------------------------------------------------------

    final static int CONFIG_OFFS = 14;
    final static int STATUS_OFFS = 11;
    final static int DATARATE_OFFS = 10;
    final static int ENGINE_TYPE_OFFS = 4;


    /**
     * Byte offsets into the ENGINE packet. Multi-channel blocks hold 2-byte words, and Length (68)
     * is the minimum accepted size.
     */
    enum EngineData{
        Sequence(0), Type(2), SWID(4), DIN(6), DOUT(8),
        Data_rate(10), Status(11), Errcode(12), Configuration(14),
        EGT_data(16), CHT_data(28), Ammeter_data(40), Voltmeter_data(46),
        Oil_temp(50), Oil_pressure(52), RPM(54), OAT(56),
        Manifold_pressure(58), Fuel_flow(60), Fuel_used(62), Run_number(64),
        TIT_data(66), Length(68)
        ;

        int offset;
        EngineData(int offset){
            this.offset = offset;
        }
    }

    /**
     * Byte offsets into the GPS packet. Latitude and Longitude are 3-byte fields, Destination
     * spans 5 bytes from 20, and Length (32) is the minimum accepted size.
     */
    enum GpsData{
        Altitude(2), Magvar(4), DestDist(6), Track(8), Groundspeed(10),
        WptDist(12), Crosstrack(14), DTK(16), DestBrg(17),
        Destination(20), Latitude(25), Longitude(28), Length(32);

        int offset;

        GpsData(int offset){ this.offset = offset; }
    }
}
