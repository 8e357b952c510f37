/*
 * Uploads firmware blocks from a FirmwareLoader to a BLE device. Subscribing to upload() connects
 * if needed, enables progress notifications, sets the MTU and then runs program() on its own
 * thread. program sends 8-byte control packets on the control characteristic and IVs,
 * address-prefixed chunks and digests on the data characteristic. A semaphore paces these writes:
 * each write first takes a permit and gives it back when the write completes, so only one write is
 * in flight. onNotify runs on the notification thread and sets resyncVal, which program reads
 * under the object lock to rewind. Progress percentages go to the emitter, and every run of
 * program ends by disconnecting.
 */
package com.callazo.dfu;

import com.callazo.ble.BleCharacteristic;
import com.callazo.ble.BleDevice;
import com.callazo.data.CharacteristicData;
import com.callazo.data.Progress;
import com.callazo.logging.CJLog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class loads flash firmware images over the OTA service.
 */
public class DFULoader {

    public static final String OTA_SERVICE = "740A5C02-FBBE-4B01-A50F-2E0A38BC600E";
    /**
     * In the shown code, DATA carries IVs, chunks and digests, CTRL carries command packets, and
     * PROGRESS delivers resync and digest-failure notifications.
     */
    public static final String DFU_DATA = "95301002-963F-46B1-B801-0B23E8904835";
    public static final String DFU_CTRL = "95301001-963F-46B1-B801-0B23E8904835";
    public static final String DFU_PROGRESS = "95301003-963F-46B1-B801-0B23E8904835";

    /**
     * A PING is sent whenever the write address reaches a multiple of 256.
     */
    static final int CHUNK_SIZE = 256;
    static final int DFU_CMD_RESTART = 1;
    static final int DFU_CMD_DATA = 2;
    static final int DFU_CMD_IV = 3;
    static final int DFU_CMD_DONE = 4;
    static final int DFU_CMD_RESET = 5;
    static final int DFU_CMD_DIGEST = 6;
    static final int DFU_CMD_PING = 7;

    // Control packet layout
    static final int DFU_CTRL_PKT_CMD = 0;
    /**
     * Packet layout: a 2-byte command at 0, a 2-byte length at 2 and a 4-byte address at 4, which
     * makes 8 bytes.
     */
    static final int DFU_CTRL_PKT_LEN = 2;
    static final int DFU_CTRL_PKT_ADR = 4;
    static final int DFU_CTRL_PKT_SIZE = 8;

    /**
     * Values of the first byte of a notification on DFU_PROGRESS.
     */
    static final int DFU_RESYNC = 1;
    static final int DFU_DIGEST_FAILED = 2;

    /**
     * Bounds both the wait for a semaphore permit and each BLE write.
     */
    private static final long TIMEOUT = 10000; // 10 seconds
    private static final int MIN_BUFLEN = 16;
    private static final int MAX_BUFLEN = 16;
    /**
     * Counted across the whole upload; the count isn't reset for each block.
     */
    static final int MAX_RESYNCS = 100;

    private ObservableEmitter<Progress> emitter;
    private final BleDevice device;

    private FirmwareLoader loader;
    private int resyncVal;
    private Thread programThread;
    /**
     * Starts with no permits; program releases the first one before any write.
     */
    private final Semaphore semaphore;
    private int mtu;
    private Disposable notificationDisposable;

    public DFULoader(BleDevice device, FirmwareLoader loader) {
        this(device);
        this.loader = loader;
    }

    public DFULoader(BleDevice device) {
        this.device = device;
        semaphore = new Semaphore(0);
    }

    public void setLoader(FirmwareLoader loader) {
        this.loader = loader;
    }

    /**
     * Fails as an InterruptedException when the subscriber has gone or when no permit comes back
     * within 10 s. The program catch block then reports it as an error.
     */
    private void acquire(int num) throws InterruptedException {
        if (emitter == null || emitter.isDisposed()) throw new InterruptedException("Acquire with emitter disposed");
        if (!semaphore.tryAcquire(num, TIMEOUT, TimeUnit.MILLISECONDS)) throw new InterruptedException("Timeout");
    }

    /**
     * Little-endian; for example, 0x12345678 is stored as bytes 78 56 34 12.
     */
    private void put4(byte[] packet, long val, int offs) {
        packet[offs] = (byte) (val & 0xFF);
        packet[offs+1] = (byte) ((val >> 8) & 0xFF);
        packet[offs+2] = (byte) ((val >> 16) & 0xFF);
        packet[offs+3] = (byte) ((val >> 24) & 0xFF);
    }

    /**
     * Inverse of put4. A top byte of 0x80 or more sets the sign bit, so the result is then
     * negative.
     */
    private int get4(byte[] data, int offset) {
        return (data[offset] & 0xFF) +
                ((data[offset + 1] & 0xFF) << 8) +
                ((data[offset + 2] & 0xFF) << 16) +
                ((data[offset + 3] & 0xFF) << 24);
    }

    private void put2(byte[] packet, int val, int offs) {
        packet[offs] = (byte) (val & 0xFF);
        packet[offs+1] = (byte) ((val >> 8) & 0xFF);
    }

    /**
     * Example: sendCommand(DFU_CMD_DATA, 0x100, 0x8000) builds the bytes 02 00 00 01 00 80 00 00.
     */
    private void sendCommand(int cmd, int len, long addr) throws InterruptedException {
        final byte[] packet = new byte[DFU_CTRL_PKT_SIZE];

        put2(packet, cmd, DFU_CTRL_PKT_CMD);
        put2(packet, len, DFU_CTRL_PKT_LEN);
        put4(packet, addr, DFU_CTRL_PKT_ADR);
        acquire(1);
        // The permit comes back only when the write succeeds. On failure error() signals the
        // emitter, so the next acquire fails at once.
        device.getWriter(DFU_CTRL, packet)
                .timeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .subscribe(semaphore::release, this::error);
    }

    private void sendData(byte[] data) throws InterruptedException {
        acquire(1);
        device.getWriter(DFU_DATA, data)
                .timeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .subscribe(semaphore::release, this::error);
    }

    private void sendCommand(int cmd) throws InterruptedException {
        sendCommand(cmd, 0, 0);
    }

    public Observable<Progress> upload() {
        // Each subscription stores its emitter in the field and starts connecting on the io
        // scheduler.
        return Observable.<Progress>create(e -> {
            emitter = e;
            connect();
        })
                .subscribeOn(Schedulers.io());
    }

    private void connect() {
        // The notification stream is subscribed before notifications are enabled on the device, so
        // early resync messages still reach onNotify.
        notificationDisposable = device.getNotifications().subscribe(this::onNotify);
        emitter.onNext(new Progress("Connecting", 0, false));
        Completable cmpl = device.setNotification(DFU_PROGRESS, true)
                .andThen(device.setMtu(23))
                .observeOn(Schedulers.computation());
        // When the device isn't connected, connecting and service discovery are put in front of
        // the notification and MTU steps.
        if (!device.isConnected()) cmpl = device.getConnector().andThen(device.discoverServices()).toCompletable().andThen(cmpl);
        cmpl.subscribe(
                () -> {
                    CJLog.logMsg("discovery complete");
                    // program blocks on the semaphore and sleeps, so it runs on its own thread
                    // rather than on a scheduler thread.
                    new Thread(this::program).start();
                },
                this::error);
    }

    private void onError(Throwable e) {
        if (emitter != null && !emitter.isDisposed()) {
            emitter.onError(e);
        }
        // onErrorComplete discards any disconnect failure during cleanup.
        if (device.isConnected()) device.getDisconnector().onErrorComplete().subscribe(); // Clean up connection if required
    }

    private void error(Throwable throwable) {
        CJLog.logException(throwable);
        notificationDisposable.dispose();
        onError(throwable);
    }

    /**
     * Performs the firmware transfer.
     */
    private void program() {
        int buflen = MAX_BUFLEN;
        int totalCount = 0;
        int progress = 0;
        int resyncs = 0;

        CJLog.logMsg("Starting program();");
        // Stored so that onNotify can interrupt this thread when the digest fails.
        programThread = Thread.currentThread();
        device.setPriority(BleDevice.Priority.HIGH);
        final int totalBytes = loader.getInfo().getTotalBytes();

        final BleCharacteristic dataCh = device.getCharacteristic(DFU_DATA);
        // Data writes go without response; pacing relies on write completion releasing the
        // semaphore.
        dataCh.setWriteType(BleCharacteristic.WriteType.NO_RESPONSE);
        // The first permit, which the RESTART command will take.
        semaphore.release(1);

        try {
            if (device.getMtu() < 23) {
                buflen = MIN_BUFLEN;
                CJLog.logMsg("reducing MTU to %d", device.getMtu());
            }

            sendCommand(DFU_CMD_RESTART);

            for (int i = 0; i != loader.getInfo().getNumBlocks(); i++) {
                final FirmwareLoader.DataHeader header = loader.getHeader(i);

                CJLog.logMsg("Writing %d bytes at %X", header.getLength(), header.getAddr());

                // The block length plus the header's extra bytes; this is the range written and
                // the length given to the DATA and DIGEST commands.
                int length = header.getLength() + header.getExtra();
                int count = 0;

                byte[] iv = header.getInitVector();
                // The IV is announced with its length on the control characteristic, then its
                // bytes go on the data characteristic.
                sendCommand(DFU_CMD_IV, iv.length, 0);
                sendData(iv);

                int addr = header.getAddr();

                // Transfer data incrementing progress to UI as we go
                sendCommand(DFU_CMD_DATA, length, addr);

                // Starts at the block end, so the rewind check below stays false until a
                // notification reports a lower address.
                resyncVal = addr + length;

                while (count != length) {
                    int lenW = Math.min(length-count, buflen);

                    // Each data write is a 4-byte little-endian address followed by up to buflen
                    // (16) bytes read from the header at offset count.
                    byte[] buffer = new byte[4+lenW];
                    put4(buffer, addr, 0);

                    header.read(count, buffer, 4);

                    sendData(buffer);
                    count += lenW;
                    addr += lenW;
                    totalCount += lenW;
                    // Example: a block starting at 0x8000 reaches 0x8100 after 16 full writes, and
                    // that sends PING with count 256. The block's last write also sends one.
                    if (count == length || (addr % CHUNK_SIZE) == 0) {
                        sendCommand(DFU_CMD_PING, count, 0);
                    }

                    // Fire progress update events to UI
                    if (totalCount*100/totalBytes != progress) {
                        progress = totalCount*100/totalBytes;
                        emitter.onNext(new Progress("Writing data", progress, false));
                    }

                    // If resync event from device occurred, we need to rewind previous block
                    synchronized (this) {
                        // resyncVal is written by onNotify on another thread, so it is read and
                        // reset under the same lock.
                        if (resyncVal < addr) {

                            resyncs++;
                            if (resyncs > MAX_RESYNCS) {
                                onError(new IOException("Too many retries"));
                                return;
                            }

                            // Rewind to the 16-byte aligned resync address and recompute the counts
                            resyncVal &= ~0x0F;
                            totalCount -= addr-resyncVal;
                            addr = resyncVal;
                            // Reset to the block end so the same resync is applied only once.
                            resyncVal = header.getAddr() + length;
                            count = addr - header.getAddr();
                        }
                    }
                }

                // The digest covers the whole block and is sent after its last chunk, using the
                // same address and length as the DATA command.
                byte[] digest = header.getDigest();

                CJLog.logMsg("Sending digest, addr=%X, length=%X", header.getAddr(), header.getLength() + header.getExtra());
                sendCommand(DFU_CMD_DIGEST, header.getLength() + header.getExtra(), header.getAddr());
                sendData(digest);
            }

            // 100% is reported before DONE and RESET are sent.
            emitter.onNext(new Progress("Flashing complete - rebooting", 100, true));
            sendCommand(DFU_CMD_DONE);
            sendCommand(DFU_CMD_RESET);

            Thread.sleep(100); // Wait

            // Signal completion
            semaphore.drainPermits();
            emitter.onComplete();

        } catch (InterruptedException e) {
            CJLog.logException(e);
            onError(e);
        } catch (IOException e) {
            onError(e);
            CJLog.logException(e);
        } finally {
            // Runs after success, after any caught failure and after the too-many-retries return.
            CJLog.logMsg("Disconnecting...");
            notificationDisposable.dispose();
            device.getDisconnector().subscribe(
                    () -> CJLog.logMsg("Disconnected"),
                    CJLog::logException);
        }
    }

    private void onNotify(CharacteristicData chData) {
        CJLog.logMsg("Characteristic %s read, length %d", chData.characteristic.getUuid(), chData.data.length);
        // Other characteristics and empty payloads are only logged.
        if (chData.characteristic.is(DFU_PROGRESS) && chData.data.length >= 1) {
            switch (chData.data[0]) {
                case DFU_RESYNC:
                    synchronized (this) {
                        // Reads the little-endian address from bytes 1 to 4.
                        resyncVal = get4(chData.data, 1);
                    }
                    CJLog.logMsg("Resync to %x", get4(chData.data, 1));
                    break;
                case DFU_DIGEST_FAILED:
                    CJLog.logMsg("Digest failed");
                    onError(new IOException("Digest failed"));
                    // Wakes program if it is waiting in tryAcquire or sleep, so it leaves through
                    // the InterruptedException path and disconnects.
                    programThread.interrupt();
                    break;
                default: CJLog.logMsg("Received unknown command on progress characteristic: %d", chData.data[0]);
            }
        }
    }
}
