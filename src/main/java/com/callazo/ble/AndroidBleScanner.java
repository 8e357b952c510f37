/*
 * Runs platform low-energy scans and passes each usable result to the BleScanner base class, which
 * is given the main-thread scheduler. startScan and stopScan must be given the same Callback
 * instance, so one is created per scanner and kept. The inner Callback wraps each result as an
 * AndroidBleScanResult with its signal strength, and maps platform failure codes to
 * BleScanException errors.
 */
package com.callazo.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class AndroidBleScanner extends BleScanner {
    private BluetoothManager manager;
    private BluetoothLeScanner scanner;
    private final Callback callback;
    BluetoothAdapter adapter;

    public AndroidBleScanner(Context context) {
        super(AndroidSchedulers.mainThread());
        manager = ((BluetoothManager) (context.getSystemService(Context.BLUETOOTH_SERVICE)));
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner is null while Bluetooth is off. In that case startScan and stopScan do
        // nothing.
        scanner = adapter.getBluetoothLeScanner();
        callback = new Callback();
    }

    @Override
    public void startScan() {
        if (scanner != null)
            scanner.startScan(callback);
    }

    @Override
    public List<BleDevice> getConnectedDevices(String... uuids) {
        List<BleDevice> list = new ArrayList<>();
        manager.getConnectedDevices(BluetoothProfile.GATT);
        return list;
    }

    @Override
    public void stopScan() {
        if (scanner != null)
            scanner.stopScan(callback);
    }

    class Callback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            BluetoothDevice device = result.getDevice();
            // Results that lack a device or a scan record are dropped without any report.
            if (device != null && record != null) {
                AndroidBleScanResult bleScanResult = new AndroidBleScanResult(device, result);
                bleScanResult.setRssi(result.getRssi());
                onNextScanResult(bleScanResult);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are replayed one at a time through onScanResult, with callback type
            // 0, because onScanResult does not use that value.
            for (ScanResult res : results)
                onScanResult(0, res);
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleScanException.ScanError error;

            // Unrecognised platform codes become UNKNOWN_ERROR, and every failure reaches the base
            // class as a BleScanException.
            switch(errorCode)
            {
                case SCAN_FAILED_ALREADY_STARTED:
                    error = BleScanException.ScanError.SCAN_ALREADY_STARTED;
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    error = BleScanException.ScanError.APP_REGISTRATION_FAILED;
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    error = BleScanException.ScanError.UNSUPPORTED_FEATURE;
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    error = BleScanException.ScanError.SCAN_INTERNAL_ERROR;
                    break;
                default:
                    error = BleScanException.ScanError.UNKNOWN_ERROR;
                    break;
            }
            onScanError(new BleScanException(error));
        }
    }
}
