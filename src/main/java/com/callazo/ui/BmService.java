/*
 * Host services the delegate calls: storage directories and a data store, Bluetooth scanning and
 * device lookup, pressure and location streams, sounds, images, dialogs, toasts, notifications and
 * a main-thread scheduler. Each implementation provides them for its platform.
 */
package com.callazo.ui;

import com.callazo.ble.BleDevice;
import com.callazo.ble.BleScanner;
import com.callazo.data.Location;
import com.callazo.data.Message;
import com.callazo.graphics.CImage;
import com.callazo.graphics.GraphicsFactory;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public interface BmService {
    void onDestroy();

    DataStore getDefaultDataStore();

    BleScanner getBleScanner();

    Observable<Float> observePressure();

    BleDevice getDevice(String address);

    File getDataDirectory();

    File getDatabaseDirectory();

    GraphicsFactory getGraphicsFactory();

    void playSound(String soundName);

    CImage loadImage(String filename);

    String getPackageName();

    String getVersion();

    boolean openUrl(String url);

    void showToast(String message, ToastDuration duration);

    void showNotification(Message message);

    /**
     * May throw FileNotFoundException, which the delegate's getRawStream passes on to its caller.
     */
    InputStream getRawStream(String dataFile) throws FileNotFoundException;

    Observable<Location> observeLocation();

    Scheduler getMainScheduler();

    /**
     * Both dialog methods return a Single of the chosen item; the delegate moves subscription and
     * results onto the main scheduler.
     */
    Single<DialogItem> showDialog(DialogData alert);

    Single<DialogItem> showAlert(DialogData dialogData);

    enum ToastDuration {SHORT, LONG }

}
