/*
 * Connects to an advertising BlueMaxAdapter, accepts the profile dialog and sets serial logging
 * twice through the drawer's dialog, checking the adapter's per-port flags after each change. It
 * then opens a SerialActivity and has the adapter send bytes on port 1. Last, it checks both the
 * text shown there and the one file written under the data directory's Serial folder.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.SerialActivity;
import com.callazo.standin.BlueMaxAdapter;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A11 and A12: the drawer's serial log dialog sets the adapter's serial flags, the bytes it sends
 * land in the serial log and show, timestamped, in the serial view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class SerialTest extends AppSession {

    /**
     * Opens the dialog from the drawer menu, sets both checkboxes by their labels and confirms.
     * The second of idle time lets the new flags reach the adapter before the caller checks them.
     */
    private void chooseSerial(NavigationView drawer, boolean com1, boolean com2) {
        drawer.getMenu().performIdentifierAction(R.id.action_serial_log, 0);
        AlertDialog dialog = AppHost.await("Serial logging");
        ((CheckBox) find(dialog.getWindow().getDecorView(), "COM1 (Engine)")).setChecked(com1);
        ((CheckBox) find(dialog.getWindow().getDecorView(), "COM2 (GPS)")).setChecked(com2);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.idle(1000);
    }

    @Test
    public void serialFlagsLogAndView() throws Exception {
        BlueMaxAdapter adapter = new BlueMaxAdapter(DeviceTest.ADDRESS, "BlueMAX N123AB");
        adapter.advertise(true);
        host = new AppHost();
        activity = host.start();
        assertNotNull(AppHost.await("Choose profile"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        NavigationView drawer = activity.findViewById(R.id.left_drawer);

        chooseSerial(drawer, true, false);
        assertTrue(adapter.isSerialOn(1));
        assertFalse(adapter.isSerialOn(2));
        // new flags while logging reach the adapter too
        chooseSerial(drawer, true, true);
        assertTrue(adapter.isSerialOn(2));

        // setup runs the activity through create, start and resume, so its view is live when the
        // bytes arrive.
        SerialActivity view = Robolectric.buildActivity(SerialActivity.class, new Intent()).setup().get();
        adapter.sendSerial(1, "$GPRMC,1\r\n".getBytes(StandardCharsets.US_ASCII));
        AppHost.idle(1500);
        String shown = ((TextView) view.findViewById(R.id.text)).getText().toString();
        // The expected text is three digits, a dot and two digits, a colon, then the line with CR
        // and LF shown as <0D><0A>, ended by a newline.
        assertTrue(shown, shown.matches("(?s)\\d{3}\\.\\d{2}:\\$GPRMC,1<0D><0A>\n"));

        File[] logs = new File(BlueMAXAppDelegate.getDelegate().getDataDirectory(), "Serial").listFiles();
        // There is one file only, though the flags were set twice.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(log, log.startsWith("Serial data Log; BlueMAX N123AB"));
        // The log starts with a header naming the device and ends with the sent bytes unchanged,
        // CR and LF included.
        assertTrue(log, log.endsWith("$GPRMC,1\r\n"));
    }
}
