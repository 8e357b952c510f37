/*
 * Central controller between a BmService host and the gauge logic. It picks a data source (a saved
 * or chosen Bluetooth device, or demo data), subscribes to that source's EmaxData stream on the
 * main scheduler, and reacts to each sample by raising or clearing messages and by prompting for a
 * profile, initial fuel or a tank switch. Events go through the Marshaller, and handleEvent keeps
 * the monitoring flag and shows a flight summary when monitoring ends. Samples are then forwarded
 * to an emitter that getDataObservable creates and buffers for views. Most platform calls pass
 * straight to bmService, and each constructed delegate is stored statically for getDelegate.
 */
package com.callazo.ui;

import com.callazo.ble.BleDevice;
import com.callazo.ble.BleScanResult;
import com.callazo.ble.BleScanner;
import com.callazo.comms.Uploader;
import com.callazo.data.BmDatabase;
import com.callazo.data.DemoDevice;
import com.callazo.data.EmaxData;
import com.callazo.data.EmaxDevice;
import com.callazo.data.EmaxProfile;
import com.callazo.data.EmaxSource;
import com.callazo.data.Location;
import com.callazo.data.LogFileEntry;
import com.callazo.data.Message;
import com.callazo.graphics.CImage;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.logging.CJLog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.util.ArrayListSupplier;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class BlueMAXAppDelegate {

    /**
     * getDataObservable turns this into a buffer timespan of 60 * 1000 / 30 = 2000 units of
     * EmaxData.DATA_TIMEOUT_UNIT.
     */
    private static final int FRAME_PERIOD = 60;
    private static final String SAVED_DEVICE = "selectedEmaxDevice";
    /**
     * Assigned in the constructor, so getDelegate returns the most recently built delegate.
     */
    private static BlueMAXAppDelegate singleton;
    private static final String ALARM_SOUND = "alarm.mp3";
    private static final String CHIME_SOUND = "chime.mp3";
    private final BmDatabase database;
    /**
     * Captured when the observable from getDataObservable is subscribed; while null or disposed,
     * samples are not forwarded to views.
     */
    private ObservableEmitter<EmaxData> dataEmitter;
    private Observable<EmaxData> dataObservable;
    private Marshaller marshaller;
    private BleDevice currentDevice;
    private EmaxSource emaxSource;
    private DialogData serialDialog;
    private MessageSink messageSink;
    private BmService bmService;
    /**
     * Subscription to the current source's data; isMonitoring is true only while it is non-null
     * and not disposed.
     */
    private Disposable emaxDeviceDisposable;
    private boolean visible;
    /**
     * Reset by each startMonitoring, so a missing profile is asked for at most once per
     * connection.
     */
    private boolean askedForProfile;
    private final ProfileDialog profileDialog;
    private final InitialFuelDialog initialFuelDialog;
    private final SwitchTanksDialog switchTanksDialog;
    private Disposable connectingDisposable;
    private final UnitsDialog unitsDialog;
    /**
     * Set on MONITORING_STARTED and cleared on stop or failure; unlike isMonitoring, it decides
     * whether a flight summary is shown when monitoring ends.
     */
    private boolean monitoring;
    private final FlightSummary flightSummary;


    public BlueMAXAppDelegate(BmService bmService) {

        this.bmService = bmService;
        singleton = this;
        this.marshaller = new Marshaller(this);
        this.database = new BmDatabase(bmService.getDatabaseDirectory());

        this.marshaller.getEventObservable().subscribe(this::handleEvent);
        this.profileDialog = new ProfileDialog();
        this.initialFuelDialog = new InitialFuelDialog(getGraphicsFactory());
        this.switchTanksDialog = new SwitchTanksDialog(getGraphicsFactory());
        this.unitsDialog = new UnitsDialog();
        this.flightSummary = new FlightSummary();

        // With a saved address, waits for the first VIEW_STARTED, then one second on the
        // computation scheduler, and connects on the main scheduler; without one, the first
        // VIEW_STARTED opens a scan dialog instead.
        String address = getSavedDevice();
        if (address != null) {
            marshaller.getEventObservable()
                    .filter(e -> e.action == BlueMaxEvent.Action.VIEW_STARTED)
                    .take(1)
                    .flatMapCompletable(e -> Completable.timer(1, TimeUnit.SECONDS, Schedulers.computation()))
                    .observeOn(getMainScheduler())
                    .subscribe(() -> startSavedDevice(address));
        } else {
            marshaller.getEventObservable()
                    .filter(e -> e.action == BlueMaxEvent.Action.VIEW_STARTED)
                    .take(1)
                    .subscribe(event -> new ScanDialog(BlueMAXAppDelegate.this).scan(), CJLog::logException);

        }

    }

    /**
     * Ignored while monitoring. Otherwise it replaces emaxSource with demo data and starts
     * monitoring, clearing any earlier connection-failure message.
     */
    public void startDemoMode()
    {
        if (!isMonitoring()) {
            emaxSource = new DemoDevice(this);
            cancelMessage(Message.CONNECTION_FAILED);
            startMonitoring();
        }
    }

    public void switchTanks()
    {
        if (isMonitoring() && !switchTanksDialog.isShowing())
            switchTanksDialog.switchTanks(emaxSource.getProfile());
    }

    /**
     * A connection failure posts its message and then follows the same path as a stop.
     */
    private void handleEvent(BlueMaxEvent blueMaxEvent) {
        switch (blueMaxEvent.action) {
            case MONITORING_STARTED:
                this.monitoring = true;
                postEvent(BlueMaxEvent.Action.SHOW_GAUGES);
                cancelMessage(Message.CONNECTION_FAILED);
                toast("Connected to %s", emaxSource.getName());
                break;
            case MONITORING_STOPPED:
            case CONNECTION_FAILED:
                if (blueMaxEvent.action == BlueMaxEvent.Action.CONNECTION_FAILED) {
                    postMessage(Message.CONNECTION_FAILED);
                }
                if (monitoring) {
                    monitoring = false;
                    // A stop carries the source it ended, as the handler runs after it.
                    EmaxSource source = blueMaxEvent.data != null ? (EmaxSource) blueMaxEvent.data : emaxSource;
                    EmaxProfile profile = source != null ? source.getProfile() : null;
                    // A summary needs a flight time with a nonzero current value, so a connection
                    // that ended before any flight time was recorded shows nothing.
                    if (profile != null && profile.getFlightTime() != null && profile.getFlightTime().getCurrent() != 0) {
                        flightSummary.show(profile);
                    }
                }
                break;
        }
    }

    /**
     * The dialog is built once and reused, but each call reloads its checkboxes from the source's
     * current flags; for example, flags with only LOG_SERIAL1 set check only the COM2 box.
     */
    public void serialLog() {
        if (isMonitoring()) {
            if (serialDialog == null) {
                serialDialog = new DialogData(DialogData.Type.ALERT,
                        "Serial logging", DialogData.OK, DialogData.CANCEL);
                serialDialog.addItem(new DialogItem(DialogItem.Style.CHECKBOX, "COM1 (Engine)"));
                serialDialog.addItem(new DialogItem(DialogItem.Style.CHECKBOX, "COM2 (GPS)"));
                serialDialog.addItem(new DialogItem(DialogItem.Style.CHECKBOX, "Debug"));
            }
            int flags = emaxSource.getSerialFlags();
            CJLog.logMsg("Got serial flags %d", flags);
            serialDialog.getItems().get(0).setChecked((flags & EmaxDevice.LOG_SERIAL0) != 0);
            serialDialog.getItems().get(1).setChecked((flags & EmaxDevice.LOG_SERIAL1) != 0);
            serialDialog.getItems().get(2).setChecked((flags & EmaxDevice.LOG_DEBUG) != 0);
            serialDialog.show().subscribe(ok -> {
                if (ok == DialogData.OK) {
                    // Flags are rebuilt from zero on OK, so every unchecked box clears its bit;
                    // Cancel leaves the source's flags unchanged.
                    int newFlags = 0;
                    if (serialDialog.getItems().get(0).isChecked())
                        newFlags |= EmaxDevice.LOG_SERIAL0;
                    if (serialDialog.getItems().get(1).isChecked())
                        newFlags |= EmaxDevice.LOG_SERIAL1;
                    if (serialDialog.getItems().get(2).isChecked())
                        newFlags |= EmaxDevice.LOG_DEBUG;
                    CJLog.logMsg("Setting serial flags %d", newFlags);
                    emaxSource.setSerialFlags(newFlags);
                }
            });
        }
    }

    public Observable<BlueMaxEvent> getEventObservable() {
        return marshaller.getEventObservable();
    }

    public Marshaller getMarshaller() {
        return marshaller;
    }

    public EmaxSource getEmaxSource() {
        return emaxSource;
    }

    /**
     * Does nothing if the host can't resolve the address; otherwise marks the device BLUEMAX and
     * goes through setDevice, which looks the address up again and applies any stored profile
     * name.
     */
    protected void startSavedDevice(String address) {
        BleDevice device = bmService.getDevice(address);
        if (device != null) {
            CJLog.logMsg("startSavedDevice: got device %s", device);
            device.setType(BleDevice.Type.BLUEMAX);
            setDevice(device.getAddress());
        }
    }

    /**
     * The address must resolve through getDevice, since the device's name is read at once. Any
     * current source is stopped first, and the address is saved under SAVED_DEVICE so the
     * constructor reconnects to it on the next start.
     */
    public void setDevice(@NotNull String address) {
        BleDevice device = getDevice(address);

        CJLog.logMsg("Setting device %s, type = %s", device.getName(), device.getType());
        stopMonitoring();
        currentDevice = device;
        getDefaultDataStore().putString(SAVED_DEVICE, device.getAddress());
        emaxSource = new EmaxDevice(currentDevice, this);
        startMonitoring();
    }

    public void askProfile() {
        if (isMonitoring() && emaxSource != null) {
            profileDialog.chooseProfile(emaxSource);
        }
    }

    /**
     * Requires emaxSource to be set. A cancellable connecting dialog is shown whose result stops
     * monitoring; the first sample, an error or completion closes it.
     */
    protected void startMonitoring() {
        CJLog.logMsg("Starting device");
        connectingDisposable = new DialogData(DialogData.Type.ALERT, "Connecting to " + emaxSource.getName(), DialogData.CANCEL)
                .show()
                .subscribe(result -> stopMonitoring());
        askedForProfile = false;

        postEvent(BlueMaxEvent.Action.CONNECTION_STARTED);
        Observable<EmaxData> observable = emaxSource.getDataObservable();

        // Each sample runs on the main scheduler. Invalid samples raise ENGINE_DATA_LOST. Valid
        // samples with a profile update fuel used and then either ask for initial fuel on a new
        // run number or check for a tank switch. Valid samples without a profile prompt for one
        // once.
        emaxDeviceDisposable = observable.observeOn(getMainScheduler())
                .subscribe(emaxData -> {
                    cancelConnectionDialog();
                    cancelMessage(Message.CONNECTION_FAILED);
                    if (!emaxData.isValid()) {
                        postMessage(Message.ENGINE_DATA_LOST);
                    } else {
                        cancelMessage(Message.ENGINE_DATA_LOST);
                        EmaxProfile profile = emaxData.getProfile();
                        if (profile != null) {
                            profile.setUsed(emaxData.getFuelUsed());
                            // A run-number change takes priority, and the tank-switch check is
                            // skipped while the initial fuel dialog is open.
                            if (emaxData.runNumberChanged()) {
                                getInitialFuel(emaxData.getRunNumber());
                            } else if (!initialFuelDialog.isShowing()) {
                                // check to see if it's time for switch tanks
                                if (profile.shouldSwitchTanks()) {
                                    profile.setLastSwitched();
                                    switchTanks();
                                }
                            }
                        } else {
                            if (!askedForProfile) {
                                askedForProfile = true;
                                askProfile();
                            }
                        }
                    }
                    // Every sample is forwarded here, valid or not, after the checks above.
                    if (dataEmitter != null && !dataEmitter.isDisposed())
                        dataEmitter.onNext(emaxData);
                },
                        throwable -> {
                            // Errors and completion close the dialog and clear currentDevice but
                            // leave emaxSource in place; the terminated subscription reports
                            // disposed, so isMonitoring becomes false.
                            CJLog.logException(throwable);
                            cancelConnectionDialog();
                            currentDevice = null;
                        },
                        () -> {
                            cancelConnectionDialog();
                            CJLog.logMsg("EmaxData data subscription completed");
                            currentDevice = null;
                        });
    }

    /**
     * Skipped without a source or profile, or while the dialog is already open, so repeated
     * run-number changes don't open a second dialog.
     */
    public void getInitialFuel(int runNumber) {
        if (emaxSource != null && emaxSource.getProfile() != null && !initialFuelDialog.isShowing()) {
            EmaxProfile profile = emaxSource.getProfile();
            initialFuelDialog.getInitialFuel(profile, runNumber);
        }
    }


    public boolean isMonitoring() {
        return (emaxDeviceDisposable != null && !emaxDeviceDisposable.isDisposed());
    }

    private void cancelConnectionDialog() {
        if (connectingDisposable != null && !connectingDisposable.isDisposed())
            connectingDisposable.dispose();
    }

    /**
     * Can be called when nothing is monitored, because each step checks for null. The stop event
     * is posted before emaxSource is cleared, so the event's payload is the ended source.
     */
    public void stopMonitoring() {
        cancelConnectionDialog();
        if (emaxSource != null) {
            emaxSource.stop();
        }
        // The event carries the ended source, so its flight summary can show.
        postEvent(BlueMaxEvent.Action.MONITORING_STOPPED, emaxSource);
        emaxSource = null;
        currentDevice = null;
        // Disposing ends the per-sample subscription, so isMonitoring returns false afterwards.
        if (emaxDeviceDisposable != null)
            emaxDeviceDisposable.dispose();
        emaxDeviceDisposable = null;
    }

    /**
     * The source observable is created once, but each subscription to it replaces dataEmitter, so
     * samples reach only the latest subscriber. Each call builds a new shared chain whose buffer
     * closes after 2000 timeout units or as soon as one item arrives, restarting the timer. Each
     * sample is therefore normally emitted alone as a one-element list, and an idle period yields
     * an empty list.
     */
    public Observable<List<EmaxData>> getDataObservable() {
        if (dataObservable == null) {
            dataObservable = Observable.create(emitter -> dataEmitter = emitter);
        }

        // buffer at most one item per period, restarting the timer when the buffer fills
        return dataObservable.buffer(FRAME_PERIOD * 1000 / 30, EmaxData.DATA_TIMEOUT_UNIT, Schedulers.computation(), 1, ArrayListSupplier.asCallable(), true)
                .share()
                .observeOn(bmService.getMainScheduler());
    }


    public File getLogDirectory(LogFileEntry.Type type) {
        return new File(bmService.getDataDirectory(), type.folder);
    }

    public File getDataDirectory() {
        return bmService.getDataDirectory();
    }

    public BmDatabase getDatabase() {
        return database;
    }

    public void onDestroy() {
        bmService.onDestroy();
        database.close();
    }

    /**
     * Returns null when the host doesn't know the address; otherwise the device takes the name of
     * the profile stored for that address, if there is one.
     */
    public BleDevice getDevice(String address) {
        BleDevice device = bmService.getDevice(address);
        if (device != null) {
            EmaxProfile profile = EmaxProfile.restore(address, getDefaultDataStore());
            if (profile != null)
                device.setName(profile.getName());
        }
        return device;
    }

    public DataStore getDefaultDataStore() {
        return bmService.getDefaultDataStore();
    }

    public Scheduler getMainScheduler() {
        return bmService.getMainScheduler();
    }

    public BleScanner getBleScanner() {
        return bmService.getBleScanner();
    }

    public List<BleDevice> getConnectedDevices(String... profileUuids) {
        return getBleScanner().getConnectedDevices(profileUuids);
    }

    public Observable<Float> observePressure() {
        return bmService.observePressure();
    }

    public Observable<Location> observeLocation() {
        return bmService.observeLocation();
    }

    public void postEvent(BlueMaxEvent.Action action) {
        marshaller.postEvent(action);
    }

    public void postEvent(BlueMaxEvent.Action action, Object data) {
        marshaller.postEvent(action, data);
    }

    protected BmService getService() {
        return bmService;
    }

    public InputStream getRawStream(String dataFile) throws FileNotFoundException {
        return bmService.getRawStream(dataFile);
    }

    public Observable<BleScanResult> bleScan() {
        return bmService.getBleScanner().bleScan();
    }

    /**
     * Subscription and results both run on the main scheduler; when the dialog requests a chime,
     * it plays at subscription time, so nothing sounds until the Single is subscribed.
     */
    public Single<DialogItem> showDialog(DialogData dialogData) {
        Single<DialogItem> observable = bmService.showDialog(dialogData);
        observable = observable.subscribeOn(getMainScheduler()).observeOn(getMainScheduler());
        if (dialogData.isChime())
            observable = observable.doOnSubscribe(d -> playChime());
        return observable;
    }

    /**
     * Same scheduling as showDialog but never plays a chime.
     */
    public Single<DialogItem> showAlert(DialogData dialogData) {
        Single<DialogItem> observable = bmService.showAlert(dialogData);
        return observable.subscribeOn(getMainScheduler()).observeOn(getMainScheduler());
    }

    public Single<DialogItem> cancelDialog(String text) {
        return new DialogData(DialogData.Type.ALERT, text, DialogData.CANCEL).show();
    }

    /**
     * Builds a new Uploader on each call from the host's package name and version.
     */
    public Uploader getUploader() {
        return new Uploader(bmService.getPackageName(), bmService.getVersion());
    }

    public boolean openUrl(String url) {
        return bmService.openUrl(url);
    }

    /**
     * The message serves both as the log format and as the String.format pattern, so args must
     * match its placeholders.
     */
    public void toast(String message, Object... args) {
        CJLog.logMsg(message, args);
        bmService.showToast(String.format(message, args), BmService.ToastDuration.LONG);
    }

    /**
     * The alarm plays only when a sink is set and its postMessage returns true; a notification is
     * shown whenever the app isn't visible, whether or not there is a sink.
     */
    public void postMessage(Message message) {
        if (messageSink != null) {
            if (messageSink.postMessage(message))
                playAlarm();
        }
        if (!visible) {
            bmService.showNotification(message);
        }

    }

    public void setMessageSink(MessageSink messageSink) {
        this.messageSink = messageSink;
    }

    /**
     * Does nothing until a sink has been set.
     */
    public void cancelMessage(Message... message) {
        if (messageSink != null)
            messageSink.cancelMessage(message);
    }

    public static BlueMAXAppDelegate getDelegate() {
        return singleton;
    }

    public BleDevice getCurrentDevice() {
        return currentDevice;
    }

    public GraphicsFactory getGraphicsFactory() {
        return bmService.getGraphicsFactory();
    }

    public void playChime() {
        bmService.playSound(CHIME_SOUND);
    }

    public void playAlarm() {
        bmService.playSound(ALARM_SOUND);
    }

    public CImage loadImage(String filename) {
        return bmService.loadImage(filename);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showUnitDialog(EmaxProfile profile) {

        unitsDialog.setProfile(profile);
        // The two-argument callback runs on success and on error alike, so PROFILE_UPDATED is
        // posted however the dialog ends.
        unitsDialog.show().subscribe((dialogItem, throwable) -> postEvent(BlueMaxEvent.Action.PROFILE_UPDATED));
    }

    public String getSavedDevice() {
        return getDefaultDataStore().getString(SAVED_DEVICE);
    }

    /**
     * Unlike the end-of-monitoring path, this shows a stored profile's summary even when its
     * current flight time is zero.
     */
    public void showSummary(String address) {
        EmaxProfile profile = EmaxProfile.restore(address, getDefaultDataStore());
        if (profile != null && profile.getFlightTime() != null) {
            flightSummary.show(profile);
        }
    }

}
