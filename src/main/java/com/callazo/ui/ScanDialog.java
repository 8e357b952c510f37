/*
 * Shows a scanning prompt while searching over BLE for a BlueMAX device and hands the first one
 * found to the app delegate. The scan starts two seconds after scan is called. The first matching
 * result dismisses the dialog and passes its address to setDevice, while a scan error is logged
 * and shown as a toast. When show emits a button, the scan subscription is disposed if it is still
 * active, and the Demo mode button also starts demo mode.
 */
package com.callazo.ui;

import com.callazo.ble.BleDevice;
import com.callazo.logging.CJLog;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ScanDialog extends DialogData {
    private BlueMAXAppDelegate delegate;
    DialogItem demoMode;

    public ScanDialog(BlueMAXAppDelegate delegate) {
        super(Type.ALERT, "Scanning for BlueMAX devices", CANCEL);
        this.delegate = delegate;
        demoMode = new DialogItem(DialogItem.Style.BUTTON, "Demo mode");
        setNeutral(demoMode);
    }

    public void scan() {
        final Disposable scanDisposable =
            Completable.timer(2, TimeUnit.SECONDS) // Short delay before scanning starts
            .andThen(delegate.getBleScanner().bleScan())
            .filter(result -> result.getType() == BleDevice.Type.BLUEMAX)
            .take(1)
            .subscribe( scanResult -> {
                dismiss();
                delegate.setDevice(scanResult.getAddress());
            },                  // Scan results
                    throwable -> {
                        CJLog.logException(throwable);
                        delegate.toast("Scan failure: %s", throwable.getMessage());
                    }); // Scan error

        show().subscribe(button -> {
            // Disposing stops the scan, so that a device found after the user cancels or picks
            // demo mode is not passed to setDevice.
            if(!scanDisposable.isDisposed()) {
                scanDisposable.dispose();
            }
            if(button == demoMode) {
                delegate.startDemoMode();
            }
        }, CJLog::logException);
    }
}
