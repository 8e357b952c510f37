/*
 * Stand-in for the BlueMAX engine-monitor adapter, a Bluetooth LE device these machines lack, on
 * Robolectric's Bluetooth shadows. It advertises with the manufacturer data the app's scanner
 * classifies, accepts connect, discovery and MTU, answers reads from what it holds (CONFIG, NAME,
 * 2A26, 2A24, CALIBRATION, FLIGHT), keeps what is written to it, and while a characteristic's
 * 0x2902 descriptor enables notifications sends ENGINE, GPS and FLIGHT frames encoded from the
 * engine values it is given, and the serial bytes it is given. Written "strong" twice to its reboot
 * characteristic, it comes back as its bootloader: the OTA service with CTRL, DATA and PROGRESS,
 * which rebuilds the firmware image from what it is sent, checks each block's SHA-256 digest and
 * answers a bad one with the digest-failed event.
 */
package com.callazo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class BlueMaxAdapter {
    static final String SERVICE1 = "773C1000-D065-45BD-890B-D960E85E0247";
    static final String SERVICE2 = "22580000-4ED6-4FA6-9F2F-C278E865228C";
    static final String FAMILY1 = "773c10%s-d065-45bd-890b-d960e85e0247";
    static final String FAMILY2 = "2258%s-4ED6-4FA6-9F2F-C278E865228C";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int INTERVAL = 500;

    /**
     * The engine values the adapter sends, in the units of the engine monitor's serial data.
     */
    public static class Engine {
        public float[] egt = {1310, 1330, 1350, 1360, 1380, 1390};   // degF
        public float[] cht = {340, 350, 360, 370, 375, 380};         // degF
        public float[] amps = {24, 6, 1.5f};
        public float[] volts = {28.1f, 27.9f};
        public float tit = 1520, oilTemp = 185, oilPressure = 72, rpm = 2450, oat = 12;
        public float mp = 29.5f, fuelFlow = 17.5f, fuelUsed = 3.2f;  // inHg, gph, gal
        public int runNumber = 7, status = 0x20, din = 0;
        public float altitude = 8500, groundSpeed = 150, track = 270;  // ft, kt, deg
        public double latitude = 47.45, longitude = -122.30;
        public String destination = "KSEA ";
    }

    static final String OTA = "740A5C02-FBBE-4B01-A50F-2E0A38BC600E";
    static final String OTA_FAMILY = "9530100%d-963F-46B1-B801-0B23E8904835";

    public final Engine engine = new Engine();
    /** The firmware image the bootloader holds: block address to its bytes. */
    public final Map<Integer, byte[]> image = new TreeMap<>();
    /** Corrupts the byte at this image address as it arrives, as a bad link would. */
    public int corruptAt = -1;
    private final List<BluetoothGattService> bootServices = new ArrayList<>();
    private final BluetoothGattCharacteristic otaProgress;
    private boolean bootloader;
    private int reboots, command, blockAddr;
    private byte[] block;
    public final String address;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic config, name, calibration, flight, engineCh, gps;
    private final BluetoothGattCharacteristic[] serial = new BluetoothGattCharacteristic[3];
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> pendingSerial = new ArrayList<>();
    private BluetoothGatt gatt;
    private boolean advertising, refuseConnect;
    private int ticks;
    public int rssi = -60;

    public BlueMaxAdapter(String address, String deviceName) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(deviceName);
        BluetoothGattService s1 = new BluetoothGattService(UUID.fromString(SERVICE1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService s2 = new BluetoothGattService(UUID.fromString(SERVICE2), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService info = new BluetoothGattService(uuid16("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        config = add(s1, String.format(FAMILY1, "08"), READ | WRITE,
                new byte[]{0, 0, (byte) 192, 0, 0, 0, 96, 0});   // DAU, 19200, IO550N, 9600
        name = add(s1, String.format(FAMILY1, "0D"), READ | WRITE, deviceName.getBytes(StandardCharsets.US_ASCII));
        add(s1, String.format(FAMILY1, "07"), WRITE, new byte[0]);
        serial[0] = add(s1, String.format(FAMILY1, "06"), NOTIFY, new byte[0]);
        serial[1] = add(s1, String.format(FAMILY1, "0C"), NOTIFY, new byte[0]);
        serial[2] = add(s1, String.format(FAMILY1, "0B"), NOTIFY, new byte[0]);
        gps = add(s2, String.format(FAMILY2, "0001"), NOTIFY, new byte[32]);
        engineCh = add(s2, String.format(FAMILY2, "0002"), NOTIFY, new byte[68]);
        // total 100 h and current 0 s of flight; the adapter counts the current flight up
        flight = add(s2, String.format(FAMILY2, "0003"), NOTIFY | READ | WRITE, frame(8).putInt(0, 360000).array());
        calibration = add(s2, String.format(FAMILY2, "0004"), READ | WRITE, new byte[]{5, 0, 0, 0});   // MP offset 0.5
        add(info, "00002A26-0000-1000-8000-00805f9b34fb", READ, "1.3".getBytes(StandardCharsets.US_ASCII));
        add(info, "00002A24-0000-1000-8000-00805f9b34fb", READ, "BMX".getBytes(StandardCharsets.US_ASCII));
        services.addAll(Arrays.asList(s1, s2, info));
        BluetoothGattService ota = new BluetoothGattService(UUID.fromString(OTA), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(ota, String.format(OTA_FAMILY, 1), WRITE, new byte[0]);
        add(ota, String.format(OTA_FAMILY, 2), WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[0]);
        otaProgress = add(ota, String.format(OTA_FAMILY, 3), NOTIFY, new byte[0]);
        bootServices.addAll(Arrays.asList(ota, info));
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.setValue(value);
        if ((properties & NOTIFY) != 0)
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        return ch;
    }

    /**
     * Sends advertisements to every running scan, twice a second, until stopped.
     */
    public void advertise(boolean on) {
        boolean start = on && !advertising;
        advertising = on;
        if (start)
            main.post(this::advertisement);
    }

    /**
     * Makes the next connection attempts fail.
     */
    public void refuseConnections(boolean refuse) {
        refuseConnect = refuse;
    }

    /**
     * Drops the link, as when the adapter loses power.
     */
    public void dropLink() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null)
            shadowOf(g).notifyDisconnection(address);
    }

    /**
     * Queues bytes for the serial characteristic of a flag (1 COM1, 2 COM2, 4 debug).
     */
    public synchronized void sendSerial(int flag, byte[] bytes) {
        pendingSerial.add(new byte[]{(byte) flag});
        pendingSerial.add(bytes);
    }

    public byte[] getConfig() {
        return config.getValue();
    }

    public void setConfig(byte[] value) {
        config.setValue(value);
    }

    public String getName() {
        return new String(name.getValue(), StandardCharsets.US_ASCII);
    }

    public byte[] getCalibration() {
        return calibration.getValue();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /**
     * @return whether notifications of the serial characteristic of this flag are on
     */
    public boolean isSerialOn(int flag) {
        return notifying(serial[Integer.numberOfTrailingZeros(flag)]);
    }

    private void advertisement() {
        if (!advertising) return;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);                                   // flags
        record.write(new byte[]{5, (byte) 0xFF, 0x72, 0x04, (byte) 0xAA, 0x0A}, 0, 6);   // 0x0472, model 0x0AAA
        byte[] n = device.getName().getBytes(StandardCharsets.US_ASCII);
        record.write(n.length + 1);
        record.write(0x09);
        record.write(n, 0, n.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, result);
        main.postDelayed(this::advertisement, INTERVAL);
    }

    private interface ScanSettingsCallbackType {
        int ALL_MATCHES = 1;
    }

    private void onConnect(BluetoothGatt newGatt) {
        if (refuseConnect) {
            main.post(() -> shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, 133, 0));
            return;
        }
        gatt = newGatt;
        BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(app));
        for (BluetoothGattService service : bootloader ? bootServices : services) {
            shadowOf(newGatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics())
                if ((ch.getProperties() & NOTIFY) != 0)
                    shadowOf(newGatt).allowCharacteristicNotification(ch);
        }
        main.post(() -> {
            shadowOf(newGatt).notifyConnection(address);
            if (!bootloader)
                main.postDelayed(() -> frames(newGatt), INTERVAL);
        });
    }

    /**
     * What the adapter does with a write, before the app hears that it is done.
     */
    private void written(BluetoothGatt g, BluetoothGattCharacteristic ch) {
        String uuid = ch.getUuid().toString().toUpperCase();
        byte[] v = ch.getValue();
        if (uuid.equals(String.format(FAMILY1, "07").toUpperCase()) && "strong".equals(new String(v, StandardCharsets.US_ASCII))) {
            if (++reboots == 2)
                bootloader = true;
        } else if (uuid.equals(String.format(OTA_FAMILY, 1))) {
            ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getShort(0) == 7)                  // PING: the block goes on
                return;
            command = b.getShort(0);
            if (command == 2) {                      // DATA: a block of len bytes at addr
                blockAddr = b.getInt(4);
                block = new byte[b.getShort(2) & 0xFFFF];
            } else if (command == 5) {               // RESET: back to the application
                bootloader = false;
                reboots = 0;
            }
        } else if (uuid.equals(String.format(OTA_FAMILY, 2))) {
            if (command == 2) {
                int addr = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                System.arraycopy(v, 4, block, addr - blockAddr, v.length - 4);
                if (corruptAt >= addr && corruptAt < addr + v.length - 4)
                    block[corruptAt - blockAddr] ^= 0x55;
            } else if (command == 6) {               // DIGEST of the block just sent
                if (Arrays.equals(v, sha256(block)))
                    image.put(blockAddr, block);
                else
                    notify(g, otaProgress, new byte[]{2});
            }
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The link as the app's GATT callback sees it: the adapter acts on each write first.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            written(g, ch);
            app.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    private static boolean notifying(BluetoothGattCharacteristic ch) {
        byte[] v = ch.getDescriptor(CCCD).getValue();
        return v != null && Arrays.equals(v, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private void notify(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
        if (notifying(ch)) {
            ch.setValue(value);
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, ch);
        }
    }

    /**
     * Sends one set of frames, and again after INTERVAL while this link lasts.
     */
    private void frames(BluetoothGatt g) {
        if (g != gatt || !shadowOf(g).isConnected()) return;
        if (++ticks % (1000 / INTERVAL) == 0) {
            ByteBuffer times = ByteBuffer.wrap(flight.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            flight.setValue(frame(8).putInt(0, times.getInt(0) + 1).putInt(4, times.getInt(4) + 1).array());
        }
        notify(g, gps, gpsFrame());
        notify(g, flight, flight.getValue());
        notify(g, engineCh, engineFrame());
        List<byte[]> sending;
        synchronized (this) {
            sending = new ArrayList<>(pendingSerial);
            pendingSerial.clear();
        }
        for (int i = 0; i < sending.size(); i += 2)
            notify(g, serial[Integer.numberOfTrailingZeros(sending.get(i)[0])], sending.get(i + 1));
        main.postDelayed(() -> frames(g), INTERVAL);
    }

    private static ByteBuffer frame(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static short x(float value, float scale) {
        return (short) Math.round(value * scale);
    }

    byte[] engineFrame() {
        Engine e = engine;
        ByteBuffer b = frame(68);
        b.putShort(2, (short) 2).putShort(4, x(13, 4)).putShort(6, (short) e.din);
        b.put(10, (byte) 2).put(11, (byte) e.status).putShort(14, (short) 0x2316);
        for (int i = 0; i < 6; i++) {
            b.putShort(16 + 2 * i, x(e.egt[i], 4));
            b.putShort(28 + 2 * i, x(e.cht[i], 4));
        }
        for (int i = 0; i < 3; i++)
            b.putShort(40 + 2 * i, x(e.amps[i], 4));
        for (int i = 0; i < 2; i++)
            b.putShort(46 + 2 * i, x(e.volts[i], 40));
        b.putShort(50, x(e.oilTemp, 4)).putShort(52, x(e.oilPressure, 4)).putShort(54, x(e.rpm, 4));
        b.putShort(56, x(e.oat, 4)).putShort(58, x(e.mp, 40)).putShort(60, x(e.fuelFlow, 40));
        b.putShort(62, x(e.fuelUsed, 40)).putShort(64, (short) e.runNumber).putShort(66, x(e.tit, 4));
        return b.array();
    }

    byte[] gpsFrame() {
        Engine e = engine;
        ByteBuffer b = frame(32);
        b.putShort(2, (short) (e.altitude + 5000)).putShort(6, (short) 125).putShort(8, x(e.track, 10));
        b.putShort(10, (short) e.groundSpeed);
        byte[] dest = e.destination.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 5; i++)
            b.put(20 + i, dest[i]);
        putTriWord(b, 25, (int) Math.round(e.latitude * 6000));
        putTriWord(b, 28, (int) Math.round(e.longitude * 6000));
        return b.array();
    }

    private static void putTriWord(ByteBuffer b, int offset, int value) {
        b.put(offset, (byte) value).put(offset + 1, (byte) (value >> 8)).put(offset + 2, (byte) (value >> 16));
    }

}
