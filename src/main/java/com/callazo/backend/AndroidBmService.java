/*
 * Runs as a bound Android service that supplies the platform side of BmService to a
 * BlueMAXAppDelegate it creates in onCreate. It tracks the started MainActivity through activity
 * lifecycle callbacks. That current activity gates dialogs, toasts and alerts, and stopping it
 * closes any dialog built on it. Pressure altitude and GPS fixes reach callers as shared Rx
 * observables fed by platform listeners; the pressure listener is registered in onCreate and
 * removed in onDestroy. The other methods wrap resources, storage paths, intents, sound,
 * notifications and images for the shared code, and onUnbind stops the service unless the delegate
 * reports monitoring.
 */
package com.callazo.backend;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.callazo.bluemax.app.R;
import com.callazo.ble.AndroidBleDevice;
import com.callazo.ble.AndroidBleScanner;
import com.callazo.ble.BleDevice;
import com.callazo.ble.BleScanner;
import com.callazo.data.Location;
import com.callazo.data.Message;
import com.callazo.graphics.AndroidGraphicsFactory;
import com.callazo.graphics.BitmapWrapper;
import com.callazo.graphics.CImage;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.BlueMaxEvent;
import com.callazo.ui.BmService;
import com.callazo.ui.DataStore;
import com.callazo.ui.DialogData;
import com.callazo.ui.DialogItem;
import com.callazo.utility.Units;
import com.callazo.view.MainActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * Android implementation of {@link BmService}.
 */
public class AndroidBmService extends Service implements BmService, Application.ActivityLifecycleCallbacks {
    /**
     * Channel id used on Android O and later; the same id is created and set on each notification.
     */
    private static final String NOTIFICATION_CHANNEL = "messages";
    BluetoothAdapter adapter;
    private BlueMAXAppDelegate delegate;
    private Resources res;
    /**
     * The MainActivity that was last started and not yet stopped or destroyed. It is null while no
     * main screen is visible; then dialogs fail and toasts are dropped.
     */
    @Nullable private Activity currentActivity;
    /**
     * Most recently shown dialog, kept so onActivityStopped can close it when its activity stops;
     * showDialog clears it when that dialog finishes.
     */
    private DialogBuilder builder;
    private SensorManager sensorManager;
    @Nullable
    private SensorEventListener pressureListener;
    /**
     * Built lazily by observePressure and shared, so all subscribers see one upstream emitter.
     */
    private Observable<Float> pressureObservable;
    /**
     * Emitter captured when the shared pressure observable gains a subscriber; while it is null,
     * onSensorChanged ignores readings.
     */
    @Nullable
    private ObservableEmitter<Float> pressureObserver;
    private Observable<Location> locationObservable;
    @Nullable
    private ObservableEmitter<Location> locationEmitter;
    /**
     * Handed to every client from onBind; its getService gives same-process callers this instance
     * directly.
     */
    private IBinder binder = new LocalBinder();
    private AndroidBleScanner scanner;

    public BlueMAXAppDelegate getDelegate() {
        return delegate;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Only MainActivity instances are tracked. VIEW_STARTED is posted, with a delay argument of
     * 1000, only when no activity was current, so a second start while one is current replaces the
     * reference without another event.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof MainActivity) {
            if (currentActivity == null) {
                delegate.getMarshaller().postEvent(new BlueMaxEvent(BlueMaxEvent.Action.VIEW_STARTED), 1000);
            }
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * Only the tracked activity clears the reference, and an open dialog is dismissed only if it
     * was built on that same activity.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
            if (builder != null && builder.isShowing() && builder.getActivity() == activity) {
                builder.dismiss();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Also cleared here so a destroyed activity is not kept as the target for dialogs and
        // toasts.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * Binder for local binding within one process; it returns the service object itself rather
     * than an IPC interface.
     */
    public class LocalBinder extends Binder {
        public AndroidBmService getService() {
            return AndroidBmService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        CJLog.logMsg("Service bound");
        return binder;
    }

    /**
     * When a client unbinds and no monitoring is running, the service stops itself; while
     * monitoring it keeps running. Returning super's value (false) means onRebind is not called
     * for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        CJLog.logMsg("onUnbind");
        if (!delegate.isMonitoring()) {
            CJLog.logMsg("not monitoring, stopping service");
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started or bound again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        res = getResources();
        delegate = new BlueMAXAppDelegate(this);
        adapter = BluetoothAdapter.getDefaultAdapter();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Devices without a barometer get no listener, so observePressure then never emits. Where
        // there is one, the listener delivers from registration on, even before anyone observes,
        // and readings are ignored until observePressure has a subscriber.
        Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor != null) {
            pressureListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (pressureObserver != null) {
                        // convert pressure in mbar to pressure altitude in feet, passed on in metres

                        float p = event.values[0];
                        // Standard-atmosphere pressure-altitude formula: 1013.25 mbar gives 0 ft;
                        // 900 mbar gives 145366.45 × (1 − 0.88823^0.190284) ≈ 145366.45 × 0.0223 ≈
                        // 3242 ft.
                        float current = (float) (145366.45 * (1.0 - Math.pow((p / 1013.25), 0.190284)));

                        pressureObserver.onNext(Units.Unit.FOOT.convertFrom(current));
                    }
                }
            };
            sensorManager.registerListener(pressureListener, pressureSensor, PRESSURE_RATE);
        }

        // Only the manager is fetched here; GPS updates begin when observeLocation is first
        // subscribed.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    private static final int PRESSURE_RATE = 500000; // microseconds (=500ms)
    @Override
    public Observable<Float> observePressure() {
        // Created once. The create body only stores the emitter, and share() makes the first
        // subscriber trigger that store while later subscribers join the same stream. After every
        // subscriber leaves, a new subscriber runs create again and replaces the stored emitter.
        if (pressureObservable == null) {
            pressureObservable = Observable.create(emitter -> pressureObserver = emitter);
            pressureObservable = pressureObservable.share();
        }
        return pressureObservable;
    }

    private LocationManager locationManager;
    private LocationProvider gpsProvider;

    @Override
    public Observable<Location> observeLocation() {
        if (locationObservable == null) {
            // The body runs when the shared observable gains its first subscriber; subscribeOn
            // runs it on the main thread and observeOn delivers there.
            locationObservable = Observable.<Location>create(emitter -> {
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(android.location.Location location) {
                        // Each platform fix is copied into the app's Location, with latitude,
                        // longitude and altitude narrowed from double to float.
                        emitter.onNext(new Location(location.getProvider(), (float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), location.getSpeed()));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                try {
                    // GPS only, at most one update per 1000 ms with no minimum distance, delivered
                    // on the main looper. Without location permission this throws
                    // SecurityException, which reaches subscribers as onError.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    emitter.onError(e);
                }
                // Runs when the last subscriber disposes, because share drops the upstream; it
                // removes the listener so GPS updates stop.
                emitter.setCancellable(() -> locationManager.removeUpdates(listener));
            }).subscribeOn(getMainScheduler()).observeOn(getMainScheduler()).share();

        }
        return locationObservable;
    }

    /**
     * Unregisters only the pressure listener; location updates are removed through disposal of
     * their observable.
     */
    @Override
    public void onDestroy() {
        if (pressureListener != null) {
            sensorManager.unregisterListener(pressureListener);
        }
    }

    @Override
    public BleDevice getDevice(String address) {
        // Resolves the address on the default Bluetooth adapter; getRemoteDevice rejects a
        // malformed address with IllegalArgumentException.
        return AndroidBleDevice.getDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), this);
    }

    @Override
    public DataStore getDefaultDataStore() {
        // A new wrapper on each call, but every wrapper reads the same default shared preferences,
        // so all of them see the same values.
        return new AndroidDataStore(PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * Uses a BlueMAX folder on external storage when it is mounted, otherwise one in the app's
     * private files directory. The folder is only named, not created.
     */
    @Override
    public File getDataDirectory() {
        String state = Environment.getExternalStorageState();

        File directory;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            directory = new File(Environment.getExternalStorageDirectory(), "BlueMAX");
        } else {
            directory = new File(getFilesDir(), "BlueMAX");
        }
        return directory;
    }

    @Override
    public File getDatabaseDirectory() {
        // getDatabasePath only builds a path inside the database directory; the named file need
        // not exist, and its parent is that directory.
        return getDatabasePath("dummy").getParentFile();
    }

    @Override
    public InputStream getRawStream(String filename) throws FileNotFoundException {
        return res.openRawResource(getRawIdentifier(filename));
    }

    /**
     * Turns every dot into an underscore to form a raw resource name, e.g. "beep.mp3" becomes
     * "beep_mp3". An unknown name yields 0, and openRawResource(0) then throws
     * Resources.NotFoundException.
     */
    private int getRawIdentifier(String filename) {
        String name = filename.replace(".", "_");
        return res.getIdentifier(name, "raw", getPackageName());
    }

    @Override
    public String getVersion() {
        String version;
        try {
            // versionCode as a decimal string; "" is returned if the package lookup fails.
            version = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            CJLog.logException(e);
            version = "";
        }
        return version;
    }

    @Override
    public Single<DialogItem> showDialog(DialogData dialogData) {
        // dialogData is the source of the result; it gets the emitter before the dialog shows.
        // With no foreground activity, the request is failed through dialogData instead.
        final DialogBuilder[] shown = new DialogBuilder[1];
        // One-slot holder so both lambdas reach the dialog made for this request; nothing runs
        // until the Single is subscribed.
        return Single.<DialogItem>create(e -> {
                    dialogData.subscribe(e);
                    if (currentActivity == null) {
                        CJLog.logMsg("no current activity");
                        dialogData.onError("App is backgrounded");
                    } else {
                        // Stored both in the shared field, for onActivityStopped, and in this
                        // request's slot, so doFinally closes this dialog even if a later one has
                        // replaced the field.
                        builder = shown[0] = new DialogBuilder(currentActivity, dialogData);
                        builder.show();
                    }
                })
                .doFinally(() -> {
                    // Runs on success, error or disposal, so this dialog is always closed, and the
                    // field cleared unless a later dialog holds it.
                    if (shown[0] != null && shown[0].isShowing()) {
                        shown[0].dismiss();
                    }
                    if (builder == shown[0])
                        builder = null;
                });
    }

    /**
     * Returns null instead of a Single when no activity is current, so callers must check before
     * subscribing.
     */
    @Override
    public Single<DialogItem> showAlert(DialogData dialogData) {
        return currentActivity != null ? showDialog(dialogData) : null;
    }

    @Override
    public boolean openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A service has no task of its own, so starting an activity from it needs NEW_TASK.
        // Returns false without starting anything when no installed app handles the URL.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public Scheduler getMainScheduler() {
        return AndroidSchedulers.mainThread();
    }

    @Override
    public BleScanner getBleScanner() {
        // Created on first use and reused afterwards.
        if (scanner == null) {
            scanner = new AndroidBleScanner(this);
        }
        return scanner;
    }

    /**
     * Nonce from the latest sendDropBoxAuth call; each call replaces it.
     */
    private String state;
    /**
     * Starts the external authentication activity with the given key and a fresh nonce; returns
     * true only when an activity resolved and was started.
     */
    public boolean sendDropBoxAuth(String key) {
        boolean success = false;
        state = createStateNonce();

        // Try to send an authentication request to the Dropbox app
        Intent myIntent = new Intent("com.dropbox.android.AUTHENTICATE_V2");

        // Only the Dropbox app may handle this request
        myIntent.setPackage("com.dropbox.android");
        myIntent.putExtra("CONSUMER_KEY", key);

        myIntent.putExtra("CONSUMER_SIG", "");
        myIntent.putExtra("DESIRED_UID", "0");
        myIntent.putExtra("ALREADY_AUTHED_UIDS", new String[0]);
        myIntent.putExtra("SESSION_ID", "");

        // Pass the package name, class name and nonce to the Dropbox app
        myIntent.putExtra("CALLING_PACKAGE", getPackageName());
        myIntent.putExtra("CALLING_CLASS", getClass().getName());
        myIntent.putExtra("AUTH_STATE", state);

        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // returns false if the Dropbox app is not installed
        if (myIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(myIntent);
            success = true;
        }
        return success;
    }

    @Override
    public void showToast(String msg, ToastDuration toastDuration) {
        // Toasts are dropped while no activity is current. The enum ordinal is passed as the
        // duration, so ToastDuration's order must match Toast.LENGTH_SHORT (0) and LENGTH_LONG
        // (1).
        if (currentActivity != null) {
            Toast.makeText(currentActivity, msg, toastDuration.ordinal()).show();
        }
    }

    @Override
    public GraphicsFactory getGraphicsFactory() {
        return AndroidGraphicsFactory.getFactory();
    }

    @Override
    public void playSound(String filename) {
        try {
            int id = getRawIdentifier(filename);
            // create returns null if the resource cannot be prepared; the resulting
            // NullPointerException is caught and logged below.
            MediaPlayer player = MediaPlayer.create(this, id);
            // The player releases itself when playback completes. Returning false from the error
            // listener makes the platform call the completion listener too, so the player is
            // released after an error as well.
            player.setOnCompletionListener(mp -> mp.release());
            player.setOnErrorListener((mp, what, extra) -> {
                CJLog.logMsg("Error playing sound %s: %d/%d", filename, what, extra);
                return false;
            });
            player.start();
        } catch (Exception e) {
            CJLog.logException(e);
        }
    }

    /**
     * 32 bytes from SecureRandom, each written as two lowercase hex digits, give a 64-character
     * nonce. A negative byte such as -1 formats as "ff", since %x prints a Byte unsigned.
     */
    private String createStateNonce() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder nonce = new StringBuilder();
        for (byte b : random) {
            nonce.append(String.format("%02x", b));
        }
        return nonce.toString();
    }

    @Override
    public void showNotification(Message message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message.getText());
        // Channels exist only from Android O, where a notification without a channel is not shown.
        // The channel is created on each call, which the platform accepts for an existing id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH));
            notification.setChannelId(NOTIFICATION_CHANNEL);
        }
        // One notification at a time: the latest message replaces the one before.
        manager.notify(1, notification.build());
    }

    @Override
    public CImage loadImage(String filename) {
        BitmapWrapper bitmap = null;
        // Drawable names are lowercase, so "Logo" looks up "logo". A missing name logs a
        // FileNotFoundException and returns null instead of throwing.
        int resID = res.getIdentifier(filename.toLowerCase(), "drawable", getPackageName());
        if (resID <= 0) {
            CJLog.logException(new FileNotFoundException("No resource named "+filename));
        } else {
            bitmap = new BitmapWrapper(BitmapFactory.decodeResource(res, resID));
        }
        return bitmap;
    }
}
