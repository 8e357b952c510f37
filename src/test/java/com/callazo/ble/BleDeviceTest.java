package com.callazo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The GATT operations the app's device jobs rest on: each one ends, and the single permit they
 * share comes back once, whatever the device answers.
 */
public class BleDeviceTest {
    /** A device whose platform calls only count; the test answers for the device. */
    static class Device extends BleDevice {
        final Semaphore calls = new Semaphore(0);
        final BleCharacteristic flight = new Char(this, "773c1003");
        List<BleCharacteristic> characteristics = Collections.singletonList(flight);

        Device() {
            super("00:11:22:33:44:55", "BlueMAX");
        }

        protected void connect() { onConnected(); }
        protected void disconnect() { onDisconnected(); }
        protected void discover() {
            onServicesDiscovered(Collections.singletonList(new BleGattService() {
                public String getUuid() { return "773c1000"; }
                protected List<BleCharacteristic> fetchCharacteristics() { return characteristics; }
            }));
        }
        protected void readCharacteristic(BleCharacteristic ch) { calls.release(); }
        protected void writeCharacteristic(BleCharacteristic ch, byte[] vals) { calls.release(); }
        protected void requestMtu(int mtu) { calls.release(); }
        protected void setNotification(BleCharacteristic ch, boolean enable) { calls.release(); }
        public boolean setPriority(Priority priority) { return true; }
    }

    static class Char extends BleCharacteristic {
        final String uuid;
        Char(BleDevice device, String uuid) { super(device); this.uuid = uuid; }
        public String getUuid() { return uuid; }
    }

    @Test
    public void operationsEndAndThePermitComesBackOnce() throws Exception {
        Device d = new Device();
        d.getConnector().andThen(d.discoverServices()).blockingGet();
        assertTrue(new HashSet<>(d.characteristics).contains(new Char(d, "773C1003")));

        // an unknown characteristic fails its own read
        d.getReader("773c1009").test().awaitDone(5, TimeUnit.SECONDS).assertError(IOException.class);
        // a notification completes the pending read; the read's own answer then gives back nothing
        d.getReader("773c1003").test();
        assertTrue(d.calls.tryAcquire(5, TimeUnit.SECONDS));
        d.onNotification(d.flight, new byte[]{1});
        d.onReadCharacteristic(d.flight, new byte[]{1});
        assertEquals(1, d.semaphore.availablePermits());
        // an unexpected disconnect ends a pending MTU request
        io.reactivex.observers.TestObserver<Void> mtu = d.setMtu(96).test();
        assertTrue(d.calls.tryAcquire(5, TimeUnit.SECONDS));
        d.onDisconnected();
        mtu.awaitDone(5, TimeUnit.SECONDS).assertError(IOException.class);

        // a discovery that never completes times out and gives back its permit
        Device slow = new Device();
        slow.characteristics = null;
        slow.getConnector().blockingAwait();
        slow.discoverServices().test().awaitDone(15, TimeUnit.SECONDS).assertError(TimeoutException.class);
        assertEquals(1, slow.semaphore.availablePermits());
        assertTrue(BleGattService.toString(slow.getServices()).startsWith("Service: 773c1000"));
    }
}
