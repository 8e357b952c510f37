/*
 * Abstract base for one BLE peripheral that turns callback-style GATT operations into RxJava
 * Completable, Single and Observable results. Each public operation waits for the one-permit
 * semaphore on an io thread, stores its emitter in a field, and calls an abstract method. The
 * subclass then reports back through the matching on* callback, which finishes that emitter and
 * frees the permit, so operations run one at a time. Connect and disconnect reset the permit
 * count. The discovered service list, and a UUID-to-characteristic map built from it, are dropped
 * on rediscovery and on disconnect. Notifications go to one shared Observable.
 */
package com.callazo.ble;

import com.callazo.data.CharacteristicData;
import com.callazo.data.EmaxDevice;
import com.callazo.dfu.DFULoader;
import com.callazo.logging.CJLog;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public abstract class BleDevice implements Comparable {
    /**
     * Service discovery timeout in milliseconds, used only by discoverServices.
     */
    private static final long TIMEOUT = 10000;

    private final String address;
    private String name;

    public enum Priority {BALANCED, HIGH, LOW_POWER}
    public enum Type {UNKNOWN, BLUEMAX, OTA_DFU}

    private Type type = Type.UNKNOWN;

    /**
     * One permit lets one GATT operation run at a time: an operation takes it when subscribed and
     * its completion or error callback gives it back, so the next operation blocks on its io
     * thread until then.
     */
    Semaphore semaphore = new Semaphore(1);
    /**
     * Set by onMtuChange; stays 0 until a change has been reported.
     */
    protected int mtu;

    private boolean connected;

    public BleDevice(@NotNull String address, String name) {
        this.address = address;
        this.name = name;
    }

    public Completable setNotification(String uuid, boolean isEnabling) {
        // The connection check and the acquire run at subscription time, not when this method is
        // called.
        return Completable.create(e -> {
            if (!isConnected()) {
                e.onError(new IOException("Device not connected"));
            } else {
                // Given back by onNotificationSet or onNotificationSetError; the not-connected
                // branch above fails before acquiring.
                semaphore.acquire();

                BleCharacteristic characteristic = getCharacteristic(uuid);
                // Stored before the subclass call so that a callback arriving at once still finds
                // this emitter.
                notificationEnableEmitter = e;
                if (characteristic != null) {
                    setNotification(characteristic, isEnabling);
                } else {
                    // Routed through the normal error callback so the permit just taken is
                    // released.
                    onNotificationSetError("Characteristic not found");
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    protected void onNotificationSetError(String e) {
        if (notificationEnableEmitter != null && !notificationEnableEmitter.isDisposed()) {
            notificationEnableEmitter.onError(new IOException(e));
        }
        semaphore.release();
    }

    protected void onNotificationSet(BleCharacteristic ch) {
        if (notificationEnableEmitter != null && !notificationEnableEmitter.isDisposed()) {
            notificationEnableEmitter.onComplete();
        }
        semaphore.release();
    }

    /**
     * The subclass must report the outcome through onNotificationSet or onNotificationSetError,
     * which free the permit.
     */
    protected abstract void setNotification(BleCharacteristic characteristic, boolean isEnabling);

    /**
     * Emitter of the enable or disable request in progress; each new request overwrites it.
     */
    private CompletableEmitter notificationEnableEmitter;

    private List<BleGattService> services;

    /**
     * Case-insensitive linear search; null until services are discovered or when no service
     * matches.
     */
    public BleGattService getService(String uuid) {
        if (services != null) {
            for (BleGattService service : services) {
                if (service.getUuid().equalsIgnoreCase(uuid)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Target of the pending read, so that onNotification and onReadCharacteristic can recognise
     * its reply.
     */
    private BleCharacteristic readingCharacteristic;

    /**
     * Keys are uppercase UUIDs; rebuilt lazily from services after onServicesDiscovered or
     * onDisconnected clears it.
     */
    protected HashMap<String, BleCharacteristic> charMap = new HashMap<>();

    public BleCharacteristic getCharacteristic(String uuidString) {
        BleCharacteristic characteristic = null;
        if (services != null) {
            // Built once from every characteristic of every service, then reused until cleared.
            if (charMap.isEmpty()) {
                for (BleGattService service : services) {
                    for (BleCharacteristic ch : service.getCharacteristics()) {
                        // If two services share a characteristic UUID, the later one in list order
                        // wins.
                        charMap.put(ch.getUuid().toUpperCase(), ch);
                    }
                }
            }
            characteristic = getBleCharacteristic(uuidString);
        } else {
            CJLog.logMsg("Characteristic not found (services null): %s", uuidString);
        }
        return characteristic;
    }

    protected BleCharacteristic getBleCharacteristic(String uuid) {
        String s = uuid;
        // expand a 16-bit short UUID to the full Bluetooth base UUID
        if (uuid.length() == 4) {
            // For example "ABCD" becomes "0000ABCD-0000-1000-8000-00805f9b34fb", then is
            // uppercased for the lookup.
            s = "0000" + uuid + "-0000-1000-8000-00805f9b34fb";
        }
        // Inputs of any other length are only uppercased, so full UUIDs match in either case.
        return charMap.get(s.toUpperCase());
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Also sets type from the services, with a later matching service overriding an earlier one.
     * Returns false while services is null or any service's characteristic list is still null; an
     * empty list counts as complete.
     */
    protected boolean isServiceDiscoveryComplete() {
        boolean isServiceDiscoveryComplete = false;
        if (services != null) {
            for (BleGattService service : services) {
                if (service.is(DFULoader.OTA_SERVICE)) {
                    type = Type.OTA_DFU;
                } else if (service.is(EmaxDevice.SERVICE1) || service.is(EmaxDevice.SERVICE2)) {
                    type = Type.BLUEMAX;
                }
                if (service.getCharacteristics() == null) {
                    return false;
                }
            }
            isServiceDiscoveryComplete = true;
        }
        return isServiceDiscoveryComplete;
    }

    protected void onNotification(BleCharacteristic ch, byte[] vals) {
        // A notification on the characteristic being read also answers that read, and it is still
        // forwarded to the stream below.
        if (ch.equals(readingCharacteristic)) {
            onReadCharacteristic(ch, vals);
        }
        if (notificationEmitter != null && !notificationEmitter.isDisposed()) {
            notificationEmitter.onNext(new CharacteristicData(ch, vals));
        }
    }

    protected void onNotificationError(String s) {
        // Reports the message, wrapped in an IOException, to the pending notification enable or
        // disable request.
        IOException e = new IOException(s);
        if (notificationEnableEmitter != null && !notificationEnableEmitter.isDisposed()) {
            notificationEnableEmitter.onError(e);
        }
    }

    /**
     * Emitter of the single upstream subscription behind the shared stream.
     */
    private ObservableEmitter<CharacteristicData> notificationEmitter;
    private Observable<CharacteristicData> notificationObservable;

    public Observable<CharacteristicData> getNotifications() {
        if (notificationObservable == null) {
            // One Observable shared by all subscribers. After the last one disposes, share drops
            // the upstream, and the next subscriber runs create again and stores a fresh emitter.
            notificationObservable = Observable.<CharacteristicData>create(e -> notificationEmitter = e).subscribeOn(Schedulers.io()).share();
        }
        return notificationObservable;
    }

    private SingleEmitter<CharacteristicData> readEmitter;

    public Single<CharacteristicData> getReader(final String uuid) {
        // The reply arrives through onReadCharacteristic (or a notification on the same
        // characteristic) or through onReadError, and either one frees the permit.
        return Single.<CharacteristicData>create(e -> {
            semaphore.acquire();
            readEmitter = e;
            readingCharacteristic = getCharacteristic(uuid);
            if (readingCharacteristic == null) {
                // An unknown UUID fails through onReadError, which also releases the permit taken
                // above.
                onReadError("Unknown characteristic " + uuid);
            } else {
                readCharacteristic(readingCharacteristic);
            }
        }).subscribeOn(Schedulers.io());
    }

    private CompletableEmitter writeEmitter;

    public Completable getWriter(String uuid, byte[] vals) {
        // Same pattern as the read: onWriteCharacteristic completes it and onWriteError fails it,
        // each freeing the permit.
        return Completable.create(e -> {
            semaphore.acquire();
            writeEmitter = e;
            BleCharacteristic characteristic = getCharacteristic(uuid);
            if (characteristic == null) {
                onWriteError("Unknown characteristic " + uuid);
            } else {
                writeCharacteristic(characteristic, vals);
            }
        }).subscribeOn(Schedulers.io());
    }

    protected abstract void writeCharacteristic(BleCharacteristic ch, byte[] vals);

    protected abstract void readCharacteristic(BleCharacteristic ch);

    protected void onReadCharacteristic(BleCharacteristic ch, byte[] vals) {
        // Only the read in progress completes, once: a notification may already have completed it.
        if (!ch.equals(readingCharacteristic)) {
            return;
        }
        if (readEmitter != null && !readEmitter.isDisposed()) {
            readEmitter.onSuccess(new CharacteristicData(ch, vals));
        }
        // Clearing the target makes a second reply for the same read hit the early return, so the
        // permit is not freed twice.
        readingCharacteristic = null;
        semaphore.release();
    }

    protected void onReadError(String e) {
        CJLog.logMsg("Read error: %s", e);
        if (readEmitter != null && !readEmitter.isDisposed()) {
            readEmitter.onError(new IOException(e));
        }
        readingCharacteristic = null;
        semaphore.release();
    }

    protected void onWriteError(String e) {
        if (writeEmitter != null && !writeEmitter.isDisposed()) {
            writeEmitter.onError(new IOException(e));
        }
        semaphore.release();
    }

    protected void onWriteCharacteristic() {
        if (writeEmitter != null && !writeEmitter.isDisposed()) {
            writeEmitter.onComplete();
        }
        semaphore.release();
    }

    protected void onMtuChange(int mtu) {
        // The permit is freed before setMtu's Completable completes.
        this.mtu = mtu;
        semaphore.release();
        if (mtuEmitter != null && !mtuEmitter.isDisposed()) {
            mtuEmitter.onComplete();
        }
    }
    protected void onMtuError(String message) {
        if (mtuEmitter != null && !mtuEmitter.isDisposed()) {
            mtuEmitter.onError(new IOException(message));
        }
        semaphore.release();
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    private CompletableEmitter mtuEmitter;
    public Completable setMtu(int mtu) {
        // requestMtu's outcome must come back through onMtuChange or onMtuError.
        return Completable.create(e -> {
            semaphore.acquire();
            mtuEmitter = e;
           requestMtu(mtu);
        }).subscribeOn(Schedulers.io());
    }

    protected abstract void requestMtu(int mtu);

    private CompletableEmitter connectEmitter;

    public Completable getConnector() {
        // Runs when getConnector is called: while disconnected with no connect pending, the count
        // is reset to exactly one permit, so the connect below can start whatever count earlier
        // operations left.
        if (!isConnected() && (connectEmitter == null || connectEmitter.isDisposed())) {
            semaphore.drainPermits();
            semaphore.release();
        }

        return Completable.create(e -> {
            // The connect keeps this permit until onConnected, so operations subscribed after it
            // wait until the link is up.
            semaphore.acquire();
            connectEmitter = e;
            connect();
        }).subscribeOn(Schedulers.io());
    }

    abstract protected void connect();

    private CompletableEmitter disConnectEmitter;

    public Completable getDisconnector() {
        return Completable.create(e -> {
            // Takes every free permit without waiting, so queued operations stay blocked until
            // onDisconnected sets one back; an operation already running is not waited for.
            semaphore.drainPermits();
            disConnectEmitter = e;
            if (!isConnected()) {
                // Already disconnected: the callback is called directly so that this Completable
                // still completes.
                onDisconnected();
            } else {
                disconnect();
            }
        }).subscribeOn(Schedulers.io());
    }

    abstract protected void disconnect();

    private SingleEmitter<List<BleGattService>> discoverEmitter;

    public Single<List<BleGattService>> discoverServices() {
        // Cached path: once every service has its characteristics, the list is returned at once
        // without taking the permit.
        if (services != null && isServiceDiscoveryComplete()) {
            return Single.just(getServices());
        } else {
            // onServicesDiscovered or onDiscoveryError completes this request and frees the
            // permit; otherwise it fails after TIMEOUT (10 s).
            return Single.create((SingleOnSubscribe<List<BleGattService>>) subscriber -> {
                semaphore.acquire();
                discoverEmitter = subscriber;
                discover();
            }).subscribeOn(Schedulers.io()).timeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    // The timeout ends the discovery, so it gives back the permit the discovery holds.
                    .doOnError(t -> { if (t instanceof TimeoutException) semaphore.release(); });
        }
    }

    abstract protected void discover();

    public void onConnected() {
        // Frees the permit held by the connect before completing the connector.
        connected = true;
        semaphore.release();
        if (connectEmitter != null && !connectEmitter.isDisposed()) {
            connectEmitter.onComplete();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void onDisconnected() {
        connected = false;

        // A discovery in progress fails on any disconnect, requested or not.
        if (discoverEmitter != null && !discoverEmitter.isDisposed()) {
            discoverEmitter.onError(new IOException("Disconnect during discovery"));
        }

        // A requested disconnect completes only its own emitter. Any other disconnect fails every
        // pending read, write, connect, MTU request and notification enable, and ends the notification stream.
        if (disConnectEmitter != null && !disConnectEmitter.isDisposed()) {
            disConnectEmitter.onComplete();
        } else {
            CJLog.logMsg("Unexpected disconnect");
            if (notificationEmitter != null && !notificationEmitter.isDisposed()) {
                notificationEmitter.onComplete();
            }
            if (readEmitter != null && !readEmitter.isDisposed()) {
                readEmitter.onError(new IOException("Device disconnected"));
            }
            if (writeEmitter != null && !writeEmitter.isDisposed()) {
                writeEmitter.onError(new IOException("Device disconnected"));
            }
            if (connectEmitter != null && !connectEmitter.isDisposed()) {
                connectEmitter.onError(new IOException("Device disconnected"));
            }
            if (mtuEmitter != null && !mtuEmitter.isDisposed()) {
                mtuEmitter.onError(new IOException("Device disconnected"));
            }
            if (notificationEnableEmitter != null && !notificationEnableEmitter.isDisposed()) {
                notificationEnableEmitter.onError(new IOException("Device disconnected"));
            }
        }

        // Drain then release leaves exactly one permit whatever the count was, and dropping
        // services and charMap means discovery must run again after a reconnect.
        semaphore.drainPermits();
        services = null;
        charMap.clear();
        semaphore.release();
    }

    abstract public boolean setPriority(Priority priority);

    /**
     * Clearing charMap makes the next lookup rebuild it from the new list. If any service still
     * lacks characteristics, the emitter stays pending and the permit held until a later call, an
     * error, a disconnect or the timeout.
     */
    protected void onServicesDiscovered(List<BleGattService> services) {
        this.services = services;
        charMap.clear();
        if (isServiceDiscoveryComplete()) {
            if (discoverEmitter != null && !discoverEmitter.isDisposed())
                discoverEmitter.onSuccess(services);

            semaphore.release();
        }
    }

    protected void onDiscoveryError(String msg) {
        if (discoverEmitter != null && !discoverEmitter.isDisposed())
            discoverEmitter.onError(new IOException(msg));
        semaphore.release();
    }

    public List<BleGattService> getServices() {
        return services;
    }

    /**
     * Orders by address, then by name only when both names are non-null. For example, the same
     * address with one null name gives 0. Any object that is not a BleDevice gives -1.
     */
    @Override
    public int compareTo(@NotNull Object o) {
        if (o instanceof BleDevice) {
            BleDevice device = (BleDevice) o;
            if (!address.equals(device.address)) {
                return address.compareTo(device.address);
            }

            if (name != null && device.name != null) {
                if (!name.equals(device.name)) {
                    return name.compareTo(device.name);
                }
            }
            return 0;
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        // Unlike compareTo, a null name on only one side makes two devices unequal.
        return o instanceof BleDevice &&
                address.equals(((BleDevice) o).address) &&
                ((name == null && ((BleDevice) o).name == null) ||
                        (name != null && ((BleDevice) o).name != null && name.equals(((BleDevice) o).name)));
    }

    @Override
    public String toString() {
        return (name == null) ? address : name;
    }

    @Override
    public int hashCode() {
        // Equal devices share address and name, so they get the same hash.
        return (name == null) ? address.hashCode() : address.hashCode() + name.hashCode();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }


    public int getMtu() {
        return mtu;
    }
}
