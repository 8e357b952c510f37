/*
 * Turns a callback-style scanner into a shared Observable: subscribing starts the scan, disposing
 * stops it, and the subclass pushes results and errors through onNextScanResult and onScanError.
 */
package com.callazo.ble;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.annotations.NonNull;

import java.util.List;

public abstract class BleScanner implements ObservableOnSubscribe<BleScanResult> {
    public static final int SCAN_DURATION = 10;

    private ObservableEmitter<BleScanResult> scanSubscriber;
    private Observable<BleScanResult> scanObservable;

    private Scheduler scheduler;

    abstract public void startScan();
    abstract public void stopScan();

    @Override
    public void subscribe(@NonNull ObservableEmitter<BleScanResult> e) throws Exception {
        // Results and errors go only to the latest upstream emitter.
        scanSubscriber = e;
        e.setCancellable(this::stopScan);
        startScan();
    }

    public BleScanner(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void onNextScanResult(BleScanResult bleScanResult) {
        if (!(scanSubscriber == null || scanSubscriber.isDisposed()))
            scanSubscriber.onNext(bleScanResult);
    }

    public void onScanError(Throwable e) {
        if (!(scanSubscriber == null || scanSubscriber.isDisposed()))
            scanSubscriber.onError(e);
    }

    public Observable<BleScanResult> bleScan() {
        if (scanObservable == null) {
            // share lets one scan serve all subscribers: it starts with the first subscriber, and
            // setCancellable stops it when the last one leaves.
            scanObservable = Observable.create(this).share();
        }
        // distinct applies per call on the address-only equality, so each caller sees each device
        // at most once, with the RSSI of its first result.
        return scanObservable.distinct().observeOn(scheduler);
    }

    public abstract List<BleDevice> getConnectedDevices(String... serviceUUIDs);

    public void reset() {

    }
}
