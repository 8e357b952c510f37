/*
 * Opens the configure dialog for a BlueMaxAdapter that holds a known config. It checks the values
 * read back, the offset range check and the write-back. The first write must change only the name
 * and the calibration, must leave the config bytes untouched, and must leave the adapter
 * disconnected. A second pass drops the link while the dialog is open, so the write fails.
 */
package com.callazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.callazo.bluemax.app.R;
import com.callazo.standin.BlueMaxAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A15: configure reads the adapter's name, interface, baud rates, MP offset and flight time,
 * refuses an out-of-range offset and writes the edited values back with the rest of the config (the engine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class ConfigureTest extends AppSession {

    @Test
    public void configureReadsAndWritesBack() throws Exception {
        BlueMaxAdapter adapter = new BlueMaxAdapter(DeviceTest.ADDRESS, "BlueMAX N123AB");
        // DAU, COM1 57600, IO360, COM2 4800
        byte[] dau = {0, 0, 0x40, 0x02, 1, 0, 0x30, 0};
        // These bytes must come back unchanged after the write, because the dialog edits only the
        // name and the offset.
        adapter.setConfig(dau);
        adapter.advertise(true);
        startWithoutScan();
        ContextMenuBuilder menu = deviceMenu("BlueMAX N123AB");
        page.onContextItemSelected(menu.findItem(R.id.config));

        AlertDialog dialog = AppHost.await("Configure BlueMAX N123AB");
        List<EditText> fields = edits(dialog.getWindow().getDecorView(), new ArrayList<>());
        // The first text field holds the adapter's name. The next two hold the numbers read from
        // the adapter.
        assertEquals("BlueMAX N123AB", fields.get(0).getText().toString());
        assertEquals("0.5", fields.get(1).getText().toString());
        assertEquals("100.0", fields.get(2).getText().toString());
        fields.get(0).setText("N456CD");
        fields.get(1).setText("12");
        AppHost.idle(100);
        // 12 is outside the accepted offset range, so OK is disabled. The 100 ms idle lets the
        // dialog react to the new text.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        fields.get(1).setText("-1.5");
        AppHost.idle(100);
        // -1.5 is inside the range, so OK is enabled again.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.idle(1500);

        assertEquals("Config updated", ShadowToast.getTextOfLatestToast());
        assertEquals("N456CD", adapter.getName());
        assertArrayEquals(dau, adapter.getConfig());
        // The offset is stored in tenths, so -1.5 × 10 = -15 in the first calibration entry.
        assertEquals(-15, adapter.getCalibration()[0]);
        // The write ends with the adapter disconnected.
        assertFalse(adapter.isConnected());

        // the link drops while the dialog shows: OK reports the failed write
        page.onContextItemSelected(menu.findItem(R.id.config));
        AppHost.await("Configure ");
        // Dropping the link after the dialog is up makes OK fail. Only the success toast is ruled
        // out, not the exact error text.
        adapter.dropLink();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.idle(1500);
        assertNotEquals("Config updated", ShadowToast.getTextOfLatestToast());
    }
}
