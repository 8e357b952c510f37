/*
 * Starts the app with AppHost and answers the scan dialog twice. The first time it presses the
 * positive button, after which no dialog is left and nothing is monitored. The second time, on a
 * scan opened straight from a ScanDialog, it presses the neutral button, after which monitoring
 * runs on a source named DEMO.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.ScanDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A3 without a saved device: the first start scans; Cancel closes the dialog, Demo mode starts the demo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class FirstScanTest {

    @Test
    public void firstStartScansThenCancelOrDemo() {
        AppHost host = new AppHost();
        host.start();
        assertNotNull(AppHost.await("Scanning for BlueMAX devices"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(AppHost.dialog());
        assertFalse(BlueMAXAppDelegate.getDelegate().isMonitoring());

        // The first dialog is gone, so a new ScanDialog on the same delegate opens the second
        // scan.
        new ScanDialog(BlueMAXAppDelegate.getDelegate()).scan();
        AppHost.await("Scanning");
        AppHost.press(DialogInterface.BUTTON_NEUTRAL);
        // A second of idle time lets the demo source start before monitoring is checked.
        AppHost.idle(1000);
        assertTrue(BlueMAXAppDelegate.getDelegate().isMonitoring());
        assertEquals("DEMO", BlueMAXAppDelegate.getDelegate().getEmaxSource().getName());
    }
}
