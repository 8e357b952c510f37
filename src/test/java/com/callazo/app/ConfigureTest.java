package com.callazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.view.BluetoothFragment;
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
 * refuses an out-of-range offset and writes the edited values back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class ConfigureTest extends AppSession {

    private static void edits(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                edits(((android.view.ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void configureReadsAndWritesBack() throws Exception {
        BlueMaxAdapter adapter = new BlueMaxAdapter(DeviceTest.ADDRESS, "BlueMAX N123AB");
        // SIU, COM1 57600, IO550N, COM2 4800
        byte[] siu = {1, 0, 0x40, 0x02, 0, 0, 0x30, 0};
        adapter.setConfig(siu);
        adapter.advertise(true);
        host = new AppHost();
        activity = host.start();
        AppHost.await("Scanning");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.action_bluetooth, 0);
        ViewPager pager = activity.findViewById(R.id.container);
        BluetoothFragment page = (BluetoothFragment) pager.getAdapter().instantiateItem(pager, 1);
        page.scanDevices();
        AppHost.idle(1500);
        View row = (View) find(activity.findViewById(R.id.list), "BlueMAX N123AB").getParent().getParent();
        ContextMenuBuilder menu = BluetoothPageTest.menu(page, row);
        page.onContextItemSelected(menu.findItem(R.id.config));

        AlertDialog dialog = AppHost.await("Configure BlueMAX N123AB");
        List<EditText> fields = new ArrayList<>();
        edits(dialog.getWindow().getDecorView(), fields);
        assertEquals("BlueMAX N123AB", fields.get(0).getText().toString());
        assertEquals("0.5", fields.get(1).getText().toString());
        assertEquals("100.0", fields.get(2).getText().toString());
        fields.get(0).setText("N456CD");
        fields.get(1).setText("12");
        AppHost.idle(100);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        fields.get(1).setText("-1.5");
        AppHost.idle(100);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.idle(1500);

        assertEquals("Config updated", ShadowToast.getTextOfLatestToast());
        assertEquals("N456CD", adapter.getName());
        assertArrayEquals(siu, adapter.getConfig());
        assertEquals(-15, adapter.getCalibration()[0]);
        assertFalse(adapter.isConnected());
    }
}
