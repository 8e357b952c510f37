/*
 * Reads an Emax device's interface config and name over BLE, plus its MP calibration and
 * flight-time characteristics when the device provides them, fills the dialog fields from them,
 * shows the dialog, and on OK writes the edited values back. configure runs the whole sequence as
 * one RxJava chain. Each read fills shared fields (configData, deviceName, calibrationData,
 * flightTime), and readFields later updates these from the widgets before the writes. While the
 * dialog is open, the interface spinner's onChanged, setConfigFields and setOk keep those fields
 * and the widgets in step.
 */
package com.callazo.ui;

import com.callazo.ble.BleDevice;
import com.callazo.data.CalibrationData;
import com.callazo.data.CharacteristicData;
import com.callazo.data.ConfigData;
import com.callazo.data.EmaxDevice;
import com.callazo.data.FlightTime;
import com.callazo.logging.CJLog;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConfigDialog extends DialogData {
    /**
     * The rates come in two rows: COM1 offers both rows and COM2 only the second, lower row (see
     * rates).
     */
    public final static Integer baudRates[][] = {
        {230400, 115200, 57600, 38400, 19200},
        {9600, 4800, 2400, 1200}
    };
    /**
     * This is the dialog's own OK button instance; configure compares the item emitted by show()
     * to it by identity to decide whether to write.
     */
    private final DialogItem ok;
    private BleDevice device;
    private BlueMAXAppDelegate delegate;
    private String deviceName;
    private DialogItem devName;
    private ConfigData configData;
    private DialogItem configType;
    private DialogItem baud1, baud2;
    private DialogItem mpCalib;
    private CalibrationData calibrationData;
    /**
     * rates.get(0) is both rows joined, nine rates from 230400 down to 1200, and rates.get(1)
     * holds the four rates from 9600 down. Spinner indexes are positions in these lists.
     */
    private final ArrayList<ArrayList<Integer>> rates = new ArrayList<>();
    private float mpOffset;
    private DialogItem flightField;
    private FlightTime flightTime;
    private float totalFlight;
    /**
     * Fallback result for optional reads that time out or fail; its null data marks the
     * characteristic as absent.
     */
    private CharacteristicData nullChar = new CharacteristicData(null, null);
    ProgressDialog progressDialog;

    public ConfigDialog(BlueMAXAppDelegate delegate, BleDevice device) {
        super(Type.MULTICHOICE, "Configure device");
        ok = new DialogItem(DialogItem.Style.BUTTON, "OK");
        setPositive(ok);
        setNegative(CANCEL);
        this.delegate = delegate;
        this.device = device;

        deviceName = device.getName();
        devName = new DialogItem(DialogItem.Style.EDITTEXT, "Device name");
        addItem(devName);
        rates.add(new ArrayList<>(Arrays.asList(baudRates[0])));
        rates.add(new ArrayList<>(Arrays.asList(baudRates[1])));
        // Appending row two gives COM1 the full range, so COM1 index 5 lands on 9600, the first
        // entry of the second row.
        rates.get(0).addAll(rates.get(1));
        configType = new DialogItem(DialogItem.Style.SPINNER, "Interface") {
            @Override
            public void onChanged() {
                // Changing the interface type starts from a fresh ConfigData for that type, then
                // the spinners are re-synced to it. The same type, as the spinner reports when it
                // shows the device's, keeps the device's data.
                if (configData.getType().ordinal() != configType.getSelected()) {
                    configData = new ConfigData(ConfigData.Type.values()
                                                             [configType.getSelected()]);
                    setConfigFields();
                    refresh();
                }
            }
        };

        // Spinner positions follow the enum order, which is why onChanged compares ordinals with
        // getSelected().
        configType.addChoices(Arrays.asList(ConfigData.Type.values()));
        addItem(configType);
        baud1 = new DialogItem(DialogItem.Style.SPINNER, "COM1 Baudrate");
        baud1.setChoices(rates.get(0));
        addItem(baud1);
        baud2 = new DialogItem(DialogItem.Style.SPINNER, "COM2 Baudrate");
        baud2.setChoices(rates.get(1));
        addItem(baud2);
        // The MP offset and flight fields are not added here; configure adds and enables each one
        // only if its characteristic can be read, and that enabled flag later decides whether it
        // is written.
        mpCalib = new DialogItem(DialogItem.Style.DECIMAL, "MP offset") {
            @Override
            public void onChanged() {
                setOk();
            }
        };
        mpCalib.setEnabled(false);
        flightField = new DialogItem(DialogItem.Style.DECIMAL, "Total flight time (hrs)") {
            @Override
            public void onChanged() {
                setOk();
            }
        };
        flightField.setValue("0.0");
        flightField.setEnabled(false);
    }

    /**
     * Re-parses both decimal fields and enables OK only for an MP offset strictly between -10 and
     * 10 and a non-negative flight total; unparsable text disables it. When flight data exists,
     * the total is rebuilt in seconds while keeping the current count, e.g. "2.5" hours gives 9000
     * seconds.
     */
    private void setOk() {
        try {
            mpOffset = Float.parseFloat(mpCalib.getValue());
            totalFlight = Float.parseFloat(flightField.getValue());
            if (flightTime != null)
                flightTime = new FlightTime((int) (3600 * totalFlight), flightTime.getCurrent());
            ok.setEnabled((mpOffset > -10) && (mpOffset < 10) && (totalFlight >= 0));
        } catch (NumberFormatException e) {
            ok.setEnabled(false);
        }
        refresh();
    }

    @Override
    public String getTitle() {
        return "Configure " + device.getName();
    }

    /**
     * Shows a progress dialog and then, in order: discovers services, reads the config and name,
     * tries calibration and flight time with a one-second limit each, shows this dialog, and
     * writes back on OK. Each step relies on fields set by the steps before it, so the order
     * matters.
     */
    public void configure() {
        progressDialog = new ProgressDialog("Reading data from " + device.getName());
        Disposable progressDisposable = progressDialog.show().subscribe();
        Completable process = device
                .discoverServices()
                .flatMap(l -> {
                    CJLog.logMsg("Got services");
                    return device.getReader(EmaxDevice.EmaxChar.CONFIG.uuidString);
                })
                .flatMap(r -> {
                    CJLog.logMsg("Got config data");
                    // configData must be set before setConfigFields, because the interface
                    // spinner's onChanged compares its selection with this type; a matching type
                    // keeps the parsed data.
                    configData = new ConfigData(r.data);
                    setConfigFields();
                    return device.getReader(EmaxDevice.EmaxChar.NAME.uuidString);
                })
                .flatMap((r) -> {
                    // The name bytes are decoded with the platform default charset and written
                    // back the same way through getBytes().
                    deviceName = new String(r.data);
                    CJLog.logMsg("Got device name %s", deviceName);
                    devName.setValue(deviceName);
                    return device
                            .getReader(EmaxDevice.EmaxChar.CALIBRATION.uuidString)
                            .timeout(1, TimeUnit.SECONDS, Single.just(nullChar))
                            .onErrorReturnItem(nullChar);
                })
                .flatMap(r -> {
                    CJLog.logMsg("Got calib data");
                    // Null data means the read timed out or failed; the field then stays disabled
                    // and unlisted, and no calibration is written.
                    if (r.data == null) {
                        mpCalib.setValue("0.0");
                    } else {
                        addItem(mpCalib);
                        mpCalib.setEnabled(true);
                        calibrationData = new CalibrationData(r.data);
                        mpCalib.setValue(String.format(Locale.US, "%.1f",
                                                 calibrationData.getMpOffset()));
                    }
                    // The progress dialog closes once calibration is handled; the flight read and
                    // the dialog follow without it.
                    progressDisposable.dispose();
                    return device
                            .getReader(EmaxDevice.EmaxChar.FLIGHT.uuidString)
                            .timeout(1, TimeUnit.SECONDS, Single.just(nullChar))
                            .onErrorReturnItem(nullChar);
                })
                .flatMap(r -> {
                    // Flight time is shown in hours with one decimal, e.g. a total of 5400 seconds
                    // shows as 1.5.
                    if (!(r.data == null)) {
                        flightField.setEnabled(true);
                        addItem(flightField);
                        flightTime = new FlightTime(r.data);
                        totalFlight = flightTime.getTotal() / 3600.0f;
                        flightField.setValue(String.format(Locale.US, "%.1f",
                                                 totalFlight));
                    }
                    // Emits the pressed item; a close or cancel yields CANCEL, which skips every
                    // write below.
                    return show();
                })
                .flatMapCompletable(dialogItem -> {
                    Completable completable;
                    if (ok == dialogItem) {
                        // readFields copies the widget values into the shared data first, so the
                        // writes below send the edited values.
                        readFields();
                        completable =
                                device
                                        .getWriter(EmaxDevice.EmaxChar.CONFIG.uuidString,
                                                   configData.getData())
                                        .andThen(device.getWriter(EmaxDevice.EmaxChar
                                                                                         .NAME
                                                                                         .uuidString,
                                                                  deviceName.getBytes()));
                        // This branch runs only when calibration was read, so calibrationData is
                        // set here.
                        if (mpCalib.isEnabled()) {
                            completable =
                                    completable.andThen(device.getWriter(EmaxDevice.EmaxChar
                                                                                        .CALIBRATION
                                                                                        .uuidString,
                                                                         calibrationData
                                                                                 .getData()));
                        }
                        if (flightTime != null) {
                            completable =
                                    completable
                                            .andThen(
                                                    device
                                                            .getWriter(
                                                                    EmaxDevice.EmaxChar.FLIGHT
                                                                            .uuidString,
                                                                    flightTime
                                                                            .getBytes())
                                                            // only the optional flight write may fail
                                                            .onErrorComplete());
                        }
                        // The local device name changes only after the required writes complete; a
                        // failed config, name or calibration write skips this step and reaches the
                        // error handler.
                        completable = completable.observeOn(delegate.getMainScheduler()).doOnComplete(
                                () -> {
                                    device.setName(deviceName);
                                    delegate.toast("Config updated");
                                });
                    } else {
                        completable = Completable.fromAction(() -> {
                        });
                    }
                    return completable;
                });
        // If the device was not connected on entry, the chain connects first and disconnects at
        // the end; a connection that was already open stays open.
        if (!device.isConnected()) {
            // The device is disconnected again after an error too.
            process = device.getConnector().andThen(process)
                    .onErrorResumeNext(e -> device.getDisconnector().andThen(Completable.error(e)))
                    .andThen(device.getDisconnector());
            CJLog.logMsg("Device not connected");
        } else {
            CJLog.logMsg("Device is connected");
        }
        // Errors close the progress dialog, which matters when a read fails before it was closed,
        // and the error message is then shown as a toast.
        process.observeOn(delegate.getMainScheduler()).subscribe(
                () -> {
                },
                e -> {
                    CJLog.logException(e);
                    progressDisposable.dispose();
                    delegate.toast("%s", e.getMessage());
                });
    }

    private void setConfigData(byte[] data) {
        configData = new ConfigData(data);
        refresh();
    }

    /**
     * Copies configData into the spinners; a rate missing from its list gives index -1. Selecting
     * the interface first may fire its onChanged, which finds the same type and changes nothing.
     */
    private void setConfigFields() {
        configType.setSelected(configData.getType().ordinal());
        baud1.setSelected(rates.get(0).indexOf(configData.getBaudRate()[0]));
        baud2.setSelected(rates.get(1).indexOf(configData.getBaudRate()[1]));
    }

    private void readFields() {
        // Keeps the config read from the device (a type change already started a fresh one); the
        // baud rates come from spinner indexes, e.g. COM1 index 5 gives 9600 and COM2 index 0
        // gives 9600.
        int[] newRates = {
                rates.get(0).get(baud1.getSelected()), rates.get(1).get(baud2.getSelected())
        };
        configData.setBaudRate(newRates);
        deviceName = devName.getValue();
        if (mpCalib.isEnabled())
            calibrationData.setMpOffset(Float.valueOf(mpCalib.getValue()));
        // totalFlight is already kept current by setOk, so the flight total needs no reparse.
        if (flightField.isEnabled())
            flightTime.setTotal((int) (3600 * totalFlight));
    }
}
